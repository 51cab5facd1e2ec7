/*
 * Shows the shortcuts saved for one app category, chosen by the "appclass" intent extra, in a
 * six-column grid, and lets the user open them or edit the set. A long press, the Menu key or the
 * grid's add button opens MyPopupMenu, whose add and delete callbacks change m_appsAdapter and
 * then rebind the grid. An uninstall callback registered in onCreate and removed in onDestroy does
 * the same when a package goes away. InnerFocuseView, a transparent surface stacked over the
 * layout, draws a glowing white frame that slides in five steps to the selected item or back to a
 * fixed home rectangle.
 */
package com.welroren.melelauncher2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Myapps extends Activity {
	ImageView apps_classimg;
	TextView apps_classname;
	GridView grid_apps;	
	MyPopupMenu mPopupWindow;
	appsAdapter m_appsAdapter;	
	InnerFocuseView mInnerFocus;
	int deleteMode = 0;
	/**
	 * Category index 0 to 4 set in initView, matching the number passed to appsAdapter; it keeps
	 * its default of 0 if the extra matches none of the five names.
	 */
	int appsclass;
	private CommonUtility mUtil;
	/**
	 * Runs when UninstallReceiver reports a removed package: drops that package's shortcut and
	 * rebinds the grid so the item disappears at once.
	 */
	private UninstallReceiver.IUninstallReceiver mInterface =  new UninstallReceiver.IUninstallReceiver() {
		public void remove(String packageName) {
			m_appsAdapter.deleteShortCut(packageName);
			m_appsAdapter.notifyDataSetChanged();
			grid_apps.invalidateViews();
			grid_apps.setAdapter(m_appsAdapter);
		}
		public void notifynewsdk() {}
	};
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mUtil = new CommonUtility(this);
		setContentView(R.layout.myapps);
		
		apps_classimg = (ImageView) findViewById(R.id.apps_classimg);
		apps_classname = (TextView) findViewById(R.id.apps_classname);
		grid_apps = (GridView)findViewById(R.id.grid_apps);
		initView();
		mInnerFocus = new InnerFocuseView(this);
		RelativeLayout root_layout = (RelativeLayout)findViewById(R.id.root_layout);
		root_layout.addView(mInnerFocus);
		// Starting frame position, the same fixed rectangle the add and delete callbacks return
		// to; it is drawn only once the surface exists, because surfaceCreated calls startMv.
		mInnerFocus.setDest( 155, 115, 316, 275);
		UninstallReceiver.addCallback(mInterface);
		}
	public void initView()
	{
		// The extra is required: if it is missing, getStringExtra returns null and contentEquals
		// throws, and a value outside the five names leaves m_appsAdapter null, so the grid gets
		// no adapter.
		String apps_class = getIntent().getStringExtra("appclass");		
		if(apps_class.contentEquals("music_apps")){
			apps_classimg.setImageResource(R.drawable.ic_music); 
			apps_classname.setText(R.string.music_apps);
			appsclass = 0;
			m_appsAdapter = new appsAdapter(this,0);
		}
		else if(apps_class.contentEquals("tv_apps")){
			apps_classimg.setImageResource(R.drawable.ic_tv); 
			apps_classname.setText(R.string.tv_apps);
			appsclass = 1;
			m_appsAdapter = new appsAdapter(this,1);
		}
		else if(apps_class.contentEquals("film_apps")){
			apps_classimg.setImageResource(R.drawable.ic_film); 
			apps_classname.setText(R.string.film_apps);
			appsclass = 2;
			m_appsAdapter = new appsAdapter(this,2);
		}
		else if(apps_class.contentEquals("game_apps")){
			apps_classimg.setImageResource(R.drawable.ic_games); 
			apps_classname.setText(R.string.game_apps);
			appsclass = 3;
			m_appsAdapter = new appsAdapter(this,3);
		}
		else if(apps_class.contentEquals("education_apps")){
			apps_classimg.setImageResource(R.drawable.ic_education); 
			apps_classname.setText(R.string.education_apps);
			appsclass = 4;
			m_appsAdapter = new appsAdapter(this,4);
		}
		grid_apps.setAdapter(m_appsAdapter);
		grid_apps.setColumnWidth(160);
		grid_apps.setNumColumns(6);
		grid_apps.setSelector(R.drawable.bgb2);
		grid_apps.setOnItemClickListener(listener);
		grid_apps.setOnItemLongClickListener(lclick_listener);
		grid_apps.setOnItemSelectedListener(select_listener);
	}
	
	public AdapterView.OnItemLongClickListener lclick_listener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Long-pressing any item opens the edit popup, whichever item was pressed, and
			// returning true keeps a normal click from following.
			showBottomMenu();
			return true;
		}
	};
	public AdapterView.OnItemSelectedListener select_listener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// The selected view may be null, and then there are no bounds to move the frame to.
			if(view == null) return;
			int location[] = new int[2];
			// Screen coordinates of the item's top-left corner; adding width and height gives the
			// bottom-right, so a 160 by 150 item at (200, 300) sends the frame to (200, 300, 360,
			// 450).
			view.getLocationOnScreen(location);
			mInnerFocus.setDest(location[0], location[1],
					location[0] + view.getWidth(), 
					location[1] + view.getHeight());
			mInnerFocus.startMv();
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {		
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			appsManager.appsInfo mInfo = (appsManager.appsInfo)m_appsAdapter.getItem(position);
			// The adapter's add-button entry opens the popup instead of launching anything.
			if(mInfo.isaddbutton == true) {
				showBottomMenu();
			}
			else {	
			    try {
				startActivity(mInfo.m_appIntent);
			    } catch (ActivityNotFoundException anfe) {  
                            	Toast.makeText(Myapps.this, 
					Myapps.this.getString(R.string.package_no_found),
					Toast.LENGTH_SHORT).show();  
                      		anfe.printStackTrace();  
                    	    }
			}
		}
	};

    @Override
    public boolean onKeyDown(int kCode, KeyEvent kEvent) {
	boolean ret;
	// Menu opens the popup and consumes the key; every other key goes to the default Activity
	// handling.
	switch(kCode){
	    case KeyEvent.KEYCODE_MENU:
		showBottomMenu();
		ret = true;
		break;
	    default:
		return super.onKeyDown(kCode, kEvent);
	}
    	return ret;
    }	

    public void showBottomMenu()
    {
	// A new popup is built on each call, so the launcher app list is queried again every time the
	// menu opens; setInterface follows right away, before the user can click.
	mPopupWindow = new MyPopupMenu(Myapps.this,mIappAdapter);
	mPopupWindow.setInterface(mIpopupMenu);
	mPopupWindow.showAtLocation((View) findViewById(R.id.root_layout),Gravity.BOTTOM, 0, 0);
    }
    public AppAdapter.IAppAdapter mIappAdapter = new AppAdapter.IAppAdapter() {
    	// Delegates to m_appsAdapter.hasShortCut, letting the popup's adapter ask about this
    	// category's shortcut set.
    	public boolean hasApp(ResolveInfo appInfo) {
    	    return m_appsAdapter.hasShortCut(appInfo);
    	}
    };
    /**
     * Each edit first sends the frame back to the fixed home rectangle, then changes the adapter
     * and reattaches it to force a full redraw of the grid.
     */
    public MyPopupMenu.IPopupMenu mIpopupMenu = new MyPopupMenu.IPopupMenu() {
		public void deleteItem(ResolveInfo appinfo) {
			mInnerFocus.setDest( 155, 115, 316, 275);
			mInnerFocus.startMv();
			m_appsAdapter.deleteShortCut(appinfo);
			m_appsAdapter.notifyDataSetChanged();
			grid_apps.invalidateViews();
			grid_apps.setAdapter(m_appsAdapter);
		}
		public boolean addItem(ResolveInfo appinfo) {
		    mInnerFocus.setDest( 155, 115, 316, 275);
		    mInnerFocus.startMv();
		    // The adapter's result is passed back unchanged, so MyPopupMenu shows its no-room
		    // toast when it is false.
		    boolean ret = m_appsAdapter.addShortCut(appinfo);
			m_appsAdapter.notifyDataSetChanged();
			grid_apps.invalidateViews();
			grid_apps.setAdapter(m_appsAdapter);
			return ret;
		}
    };

    /**
     * Transparent SurfaceView that owns the focus frame: setDest only records the target as left,
     * top, right, bottom, and startMv animates from the last drawn rectangle to it on a background
     * thread. current_location starts at all zeros, so the first animation grows out from the
     * top-left corner.
     */
    public class InnerFocuseView extends SurfaceView implements
    	    SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private boolean is_surface_on;
    private float[] current_location;
    private float[] dest_location;
    public InnerFocuseView(Context context) {
        super(context);
        is_surface_on = false;
        current_location = new float[4];
        dest_location = new float[4];
        mContext = context;
        // Z-order on top plus a translucent format lets the frame draw over the grid while the
        // rest of the surface stays see-through.
        this.setZOrderOnTop(true);
        mHolder = getHolder();
        mHolder.setFormat(PixelFormat.TRANSLUCENT);
        
        mHolder.addCallback(this);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
    	    int height) {

    }

    public void surfaceCreated(SurfaceHolder holder) {
	// Drawing happens only while this flag is set; startMv and its loop both check it, so frames
	// stop once the surface is destroyed.
	is_surface_on = true;
	mHolder = holder;
	startMv();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    	is_surface_on = false;
    }
    public synchronized void setDest(float tx,float ty,float bx,float by) {

	dest_location[0] = tx;
	dest_location[1] = ty;
	dest_location[2] = bx;
	dest_location[3] = by;
    }
    public void startMv() {
    	if (!is_surface_on)
    	    return;
	// Each call starts its own thread; overlapping animations take turns through the lock on
	// mHolder, and each continues from the current_location the other left.
	new Thread() {
	    public void run() {
		Canvas canvas = null;
		int count = 0;
		//分5步把焦点框移动到目标位置
		while (is_surface_on	&& (count < 5)) {
		    try {
			synchronized (mHolder) {
			    canvas = mHolder.lockCanvas();
			    // Clears the whole surface first so the previous frame leaves no trail.
			    canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
			    RectF r = new RectF();
			    // Each step covers 1/(5 - count) of the remaining distance, that is 1/5, 1/4, 1/3,
			    // 1/2 and then 1, so the steps are equal and the frame lands exactly on the
			    // target: a left edge moving from 0 to 100 goes 20, 40, 60, 80, 100.
			    r.left = (dest_location[0] - current_location[0])
				    * (1f / (5 - count)) + current_location[0];
			    r.top = (dest_location[1] - current_location[1])
				    * (1f / (5 - count)) + current_location[1];
			    r.right = (dest_location[2] - current_location[2])
				    * (1f / (5 - count)) + current_location[2];
			    r.bottom = (dest_location[3] - current_location[3])
				    * (1f / (5 - count)) + current_location[3];

			    Paint p = new Paint();
			    p.setStyle(Paint.Style.STROKE);
			    p.setStrokeWidth(6);
			    p.setAntiAlias(true);
			    p.setColor(Color.WHITE);
			    p.setShadowLayer(15, 0, 0, Color.WHITE);
			    canvas.drawRect(r, p);
			    // Clipping to the area 6 px inside the border and clearing it again removes the
			    // inner glow, leaving only the outline and its outer glow.
			    canvas.clipRect(r.left+6, r.top+6, r.right-6, r.bottom-6);
			    canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
			    Log.i("bsssss", "the rect is " + r.left + ";"
				    + r.top + ";" + r.right + ";" + r.bottom);
			    // Saving the drawn rectangle makes the next step, and the next animation, start
			    // from here.
			    current_location[0] = r.left;
			    current_location[1] = r.top;
			    current_location[2] = r.right;
			    current_location[3] = r.bottom;
			    count++;
			    mHolder.unlockCanvasAndPost(canvas);
			    canvas = null;
			    // A 10 ms pause after each of the five frames, so one move takes about 50 ms plus
			    // drawing time.
			    sleep(10);
			}
		    } catch (Exception e) {
			e.printStackTrace();
		    } finally {
			// If drawing threw after lockCanvas, the canvas is still posted so the surface is not
			// left locked; after a normal post canvas is null and this is skipped.
			if (canvas != null)
			    mHolder.unlockCanvasAndPost(canvas);
		    }
		}
	    }
	}.start();

    }
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the uninstall callback so the receiver no longer calls into this destroyed
		// activity.
		UninstallReceiver.removeCallback(mInterface);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
