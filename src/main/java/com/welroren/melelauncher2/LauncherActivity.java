/*
 * Home screen for a remote-driven launcher: a grid of tile buttons opens settings, downloads,
 * upgrade, per-category app lists and the full app list, and a row of user-chosen shortcuts is
 * read from and written to SQLite through MenuAdapter. One shared FocuseView highlight is animated
 * onto whichever tile or grid cell gains focus, and is snapped there on a click. A MyHandler on
 * the main thread runs the clock-colon blink and receives the first-boot popup timer messages,
 * because timer threads must not touch views. Broadcast receivers refresh the clock, date and
 * network icon, and a DownloadManager cursor with two observers drives the download count and
 * speed labels. onCreate copies the bundled databases before building the shortcut grid, and
 * everything it registers is released in onDestroy.
 */
package com.welroren.melelauncher2;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LauncherActivity extends Activity {
    TextView time_text;
    TextView time_colon;
    /**
     * Blink phase for the clock colon: 0 means the next message 12 shows ":", 1 means it clears
     * it; only MyHandler flips it.
     */
    int timetoggle=0;
    TextView date_text;
    TextView download_num;
    TextView download_speed;
    
    LinearLayout linear_spring;
    
    ImageButton network_state;
    ImageButton system_sdk_new;

    /**
     * One-shot timer that ends the first-boot popup by posting message 99 to mHandler.
     */
    Timer mFirstPopupTimer;
    TimerTask mFirstPopupTimerTask;
    /**
     * Repeating timer that posts message 100 so the handler can swap the popup's tip text.
     */
    Timer mFirstPopupChangeTextTimer;
    TimerTask mFirstPopupChangeTextTimerTask;
    View mFirstPopupView;
    TextView mInitInfo;
    /**
     * Index into mInitTextArrays of the tip that the next message 100 will show.
     */
    int mInitTextIndex;
    
    int [] mInitTextArrays = {R.string.init_tip_1, R.string.init_tip_2};

    String[] weekday;

    /**
     * Last "MM.dd" string for which the date label was built. The starting value has no dot, so it
     * can never equal a formatted date, and the first updateClock call always builds the label.
     */
    String datenow="02";

    /** ShortCut App **/
    GridView apps_grid;
    /**
     * Backs the shortcut grid; its count is the limit check in setShortKey, which stops inserting
     * once 8 entries exist.
     */
    MenuAdapter m_menuAdapter;
    LinearLayout shortcut_apps;
    ShortcutListDlg.Callbacks m_callback;

    
    /**
     * Single highlight shared by every tile and grid cell: setDest followed by startMv animates it
     * to a new rectangle, and setCurrent followed by initView places it at once.
     */
    FocuseView mFocuseView;
    
    /**
     * Databases directory that importInitDatabase copies the raw-resource databases into.
     */
    String dirPath = "/data/data/com.welroren.melelauncher2/databases";
    /**
     * Download id mapped to the byte count seen on the previous pass; updateDownloadUi needs the
     * previous value to compute speed. Entries for downloads that leave the cursor stay until the
     * running count drops to zero.
     */
    Map<Long, Integer> mByteMap = new HashMap<Long, Integer>();
    /**
     * Scratch reference reused while onCreate wires each tile button.
     */
    ImageButton mImageButton;
    
    /**
     * elapsedRealtime of the previous download pass; 0 means no pass has run since the running
     * count was last zero.
     */
    long timestamp = 0;
    
    
    private NetworkStateBroadcastReceiver mNetBroadcastReceiver;
    

    private DownloadManager mDownloadManager;
    /**
     * Cursor of running downloads; the content observer requeries it, and the data-set observer
     * then recomputes the labels.
     */
    private Cursor mDownloadCursor;

    private MyContentObserver mContentObserver = new MyContentObserver();
    private MyDataSetObserver mDatasetObserver = new MyDataSetObserver();
    
    private UninstallReceiver.IUninstallReceiver mIUninstallReceiver;

    private ClockBroadcastReceiver m_clockReceiver;

    MyHandler mHandler;
    
    /**
     * True while the first-boot popup is visible; onKeyDown consumes every key while it is set,
     * and message 99 clears it.
     */
    boolean mIsFirstPopupShow;
    private CommonUtility mUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_main);
        
        m_clockReceiver = new ClockBroadcastReceiver();
        
        mNetBroadcastReceiver = new NetworkStateBroadcastReceiver();
        shortcut_apps = (LinearLayout) findViewById(R.id.shortcut_apps); 

       // Copies the bundled databases on first run, before setupShortcutApps builds the grid from
       // them.
       importInitDatabase();
       
        setupShortcutApps();
        // Adds a shortcut row to the shortcut_apps table only while the grid holds fewer than 8
        // items. With 7 items one more is inserted; at 8 the request is dropped without any
        // message.
        m_callback = new ShortcutListDlg.Callbacks() {
            @Override
            public void setShortKey(String appName, String packageName) {

                if (m_menuAdapter.getCount() < 8) {
                	SQLiteDatabase m_db;
                	m_db = openOrCreateDatabase("shortcut_apps", Context.MODE_PRIVATE, null);
                	ContentValues cv = new ContentValues();
    				cv.put("appname",appName);
    				cv.put("packagename",packageName);
    				m_db.insert("shortcut_apps", null, cv);
    		
        			// The grid is refreshed before the database handle is closed, so the adapter
        			// re-reads while the insert is already stored.
        			updateShortcutApps(); 
                    m_db.close();
                }
            }
        };
        // The highlight starts as an empty rectangle at the origin and is placed over everything
        // in the root layout.
        mFocuseView =new FocuseView(this);
        mFocuseView.setCurrent(0, 0, 0, 0);
        ((RelativeLayout)findViewById(R.id.root_layout)).addView(mFocuseView);

        // Each tile pairs a focus listener, which animates the highlight onto the button, with a
        // click listener, which snaps it there and runs onClick_Event. The view passed in is the
        // container brought to the front; for system_sdk_new that is the button itself.
        mImageButton = (ImageButton) findViewById(R.id.clock);
        mImageButton.setOnFocusChangeListener( new ViewFocusListener(findViewById(R.id.clock_layout)) );
        mImageButton.setOnClickListener(new ViewClickListener(findViewById(R.id.clock_layout)));
        
        mImageButton = (ImageButton) findViewById(R.id.wifi);
        mImageButton.setOnFocusChangeListener( new ViewFocusListener(findViewById(R.id.wifi_layout)) );
        mImageButton.setOnClickListener(new ViewClickListener(findViewById(R.id.wifi_layout)));
        
        mImageButton = (ImageButton) findViewById(R.id.system_manage);
        mImageButton.setOnFocusChangeListener( new ViewFocusListener(findViewById(R.id.system_manage_layout)) );
        mImageButton.setOnClickListener(new ViewClickListener(findViewById(R.id.system_manage_layout)));
        
        mImageButton = (ImageButton) findViewById(R.id.download);
        mImageButton.setOnFocusChangeListener( new ViewFocusListener(findViewById(R.id.download_layout)) );
        mImageButton.setOnClickListener(new ViewClickListener(findViewById(R.id.download_layout)));
        
        mImageButton = (ImageButton) findViewById(R.id.system_sdk_new);
        mImageButton.setOnFocusChangeListener( new ViewFocusListener(findViewById(R.id.system_sdk_new)) );
        mImageButton.setOnClickListener(new ViewClickListener(findViewById(R.id.system_sdk_new)));
        
        mImageButton = (ImageButton) findViewById(R.id.music_apps);
        mImageButton.setOnFocusChangeListener( new ViewFocusListener(findViewById(R.id.music_apps_layout)) );
        mImageButton.setOnClickListener(new ViewClickListener(findViewById(R.id.music_apps_layout)));

        mImageButton = (ImageButton) findViewById(R.id.tv_apps);
        mImageButton.setOnFocusChangeListener( new ViewFocusListener(findViewById(R.id.tv_apps_layout)) );
        mImageButton.setOnClickListener(new ViewClickListener(findViewById(R.id.tv_apps_layout)));
        
        mImageButton = (ImageButton) findViewById(R.id.film_apps);
        mImageButton.setOnFocusChangeListener( new ViewFocusListener(findViewById(R.id.film_apps_layout)) );
        mImageButton.setOnClickListener(new ViewClickListener(findViewById(R.id.film_apps_layout)));

        mImageButton = (ImageButton) findViewById(R.id.game_apps);
        mImageButton.setOnFocusChangeListener( new ViewFocusListener(findViewById(R.id.game_apps_layout)) );
        mImageButton.setOnClickListener(new ViewClickListener(findViewById(R.id.game_apps_layout)));
        
        mImageButton = (ImageButton) findViewById(R.id.education_apps);
        mImageButton.setOnFocusChangeListener( new ViewFocusListener(findViewById(R.id.education_apps_layout)) );
        mImageButton.setOnClickListener(new ViewClickListener(findViewById(R.id.education_apps_layout)));

        // my_apps
        mImageButton = (ImageButton) findViewById(R.id.all_apps);
        mImageButton.setOnFocusChangeListener( new ViewFocusListener(findViewById(R.id.my_apps)) );
        mImageButton.setOnClickListener(new ViewClickListener(findViewById(R.id.my_apps)));
        

        time_text = (TextView) findViewById(R.id.time);
        date_text = (TextView) findViewById(R.id.date);
        download_num = (TextView) findViewById(R.id.download_number);
        download_speed = (TextView) findViewById(R.id.download_speed);
        
        system_sdk_new = (ImageButton) findViewById(R.id.system_sdk_new);
        
        time_colon = (TextView) findViewById(R.id.time_colon);
        
        linear_spring = (LinearLayout) findViewById(R.id.linear_spring);
        
        
        
        // Indexed by Date.getDay(), where 0 is Sunday, so the resource array must hold seven names
        // starting with Sunday.
        weekday = getResources().getStringArray(R.array.weekDay);

        // The network icon is the same view as the wifi tile, so connectivity updates change the
        // tile's image.
        network_state = (ImageButton) findViewById(R.id.wifi);
 
        // Fills the time and date labels now instead of waiting for the first minute tick after
        // the receivers are registered.
        updateClock();

        mHandler = new MyHandler();
        mUtil = new CommonUtility(this);

        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        mDownloadManager.setAccessAllDownloads(true);
        // The query keeps only STATUS_RUNNING rows, so the count shown is running downloads, not
        // queued or finished ones.
        DownloadManager.Query baseQuery = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_RUNNING);
        mDownloadCursor = mDownloadManager.query(baseQuery);
        if (mDownloadCursor != null) {  
            // startManagingCursor ties the cursor to the activity lifecycle. The first
            // updateDownloadUi pass only records byte counts, so speed starts at 0KB/S.
            startManagingCursor(mDownloadCursor);
            updateDownloadUi();
        }
        
        // This starts the colon blink loop, which reposts message 12 every 1000 ms until onDestroy
        // removes it.
        Message msg0 = mHandler.obtainMessage(12);
        mHandler.sendMessage(msg0);
        
        registerReceivers();
        
        InputStream[] iss = new InputStream[5];
        InputStream is = getResources().openRawResource(R.drawable.mele_logo);
        iss[0]=is;
        is = getResources().openRawResource(R.drawable.mele_logo_focused);
        iss[1]=is;
        is = getResources().openRawResource(R.drawable.mele_logo_unfocused);
        iss[2]=is;
        is = getResources().openRawResource(R.drawable.mele_logo_focused);
        iss[3]=is;
        is = getResources().openRawResource(R.layout.activity_main);
        iss[4] = is;
        try {
            for (InputStream stream : iss) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // isFirstBootup stores its flag the first time it is called, so the popup appears only on
        // the first launch after the app's data is created.
        mIsFirstPopupShow = false;
        if (isFirstBootup()) {
            mIsFirstPopupShow = true;
            RelativeLayout view = (RelativeLayout) findViewById(R.id.root_layout);
            view.setFocusable(false);
            mFirstPopupView = findViewById(R.id.first_popup_window);
            mInitInfo = (TextView) findViewById(R.id.init_info);
            // Both timers run on daemon threads, so their tasks only post messages and leave every
            // view change to mHandler on the main thread.
            mFirstPopupTimer = new Timer(true);
            mFirstPopupChangeTextTimer = new Timer(true);
            mFirstPopupTimerTask = new TimerTask() {
                @Override 
                public void run() {
                    // The one-shot timer cancels itself inside its own task, which ends its thread
                    // once message 99 is sent.
                    mFirstPopupTimer.cancel();
                    Message msg = new Message();
                    msg.what = 99;
                    mHandler.sendMessage(msg);
                }
            };
            mInitTextIndex = 0;
            mFirstPopupChangeTextTimerTask = new TimerTask() {
                @Override 
                public void run() {
                    Message msg = new Message();
                    msg.what = 100;
                    mHandler.sendMessage(msg);
                }
            };            
            mFirstPopupView.setVisibility(View.VISIBLE);
            // The popup stays for 150000 ms (2.5 minutes). The tip changes first at 10 s and then
            // every 10 s, which gives about fifteen changes before message 99 hides it.
            mFirstPopupTimer.schedule(mFirstPopupTimerTask, 150000);
            mFirstPopupChangeTextTimer.schedule(mFirstPopupChangeTextTimerTask, 10000, 10000);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();

        // The observers are attached only while the activity is resumed. refresh then requeries so
        // the labels catch up with anything that changed during the pause.
        if (mDownloadCursor != null) {
            mDownloadCursor.registerContentObserver(mContentObserver);
            mDownloadCursor.registerDataSetObserver(mDatasetObserver);
            refresh();
        }
    }

    protected void onPause() {
        super.onPause();
        // Detaches the same two observers that onResume attached, so no label update arrives while
        // the screen is not shown.
        mDownloadCursor.unregisterContentObserver(mContentObserver);
        mDownloadCursor.unregisterDataSetObserver(mDatasetObserver);
    }

    private void refresh() {
        // Requerying reloads the running-downloads result and notifies the data-set observer,
        // whose onChanged calls updateDownloadUi.
        mDownloadCursor.requery();
    }

    public void setDownloadStatus(String num, String speed) {
        // The count badge is hidden for "0"; updateDownloadUi passes "0" with an empty speed when
        // nothing is running.
        if (num.equals("0")) {
            download_num.setVisibility(View.GONE);
        } else {
            download_num.setVisibility(View.VISIBLE);
            download_num.setText(num);
        }

        download_speed.setText(speed);
    }

    /**
     * Download count and speed come from the running-downloads cursor. A row contributes speed
     * only when its id is already in mByteMap, so a download adds nothing on the pass where it is
     * first seen. The pass's time is taken once and timestamp moves forward once per pass, so each
     * row's bytes since the previous pass are divided by the time since that pass.
     * Bytes per millisecond divided by 1.024 gives KB/S with 1024-byte kilobytes. For example,
     * 512000 bytes over 500 ms is 1024 bytes/ms, which shows as 1000KB/S.
     */
    private void updateDownloadUi() {
        int count = mDownloadCursor.getCount();
        
        int speed = 0;
        // Columns are looked up by name, and getColumnIndexOrThrow throws if the cursor lacks
        // either one.
        int byteid = mDownloadCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        int columnid = mDownloadCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
        // With no running downloads, the map and timestamp are reset, so the next download starts
        // from a fresh first pass.
        if (count == 0) {
            mByteMap.clear();
            timestamp = 0;
            setDownloadStatus("0", "");
        } else {
            long currenttime = SystemClock.elapsedRealtime();
            // On the first pass after a reset, timestamp equals currenttime, so time_diff is 0 and
            // no row adds speed.
            if (timestamp == 0) {
                timestamp = currenttime;
            }
                    
            while (mDownloadCursor.moveToNext()) {
                long column = mDownloadCursor.getLong(columnid);
                int bytes = mDownloadCursor.getInt(byteid);
                if (mByteMap.containsKey(column)) {
                    long old = mByteMap.get(column);
                    long byte_diff = bytes - old;
                    long time_diff = currenttime - timestamp;

                    // two passes can fall in the same millisecond
                    if (time_diff > 0) {
                        // byte_diff / time_diff is long division, done before dividing by 1.024.
                        // For example, 204800 bytes over 1000 ms gives 204, then 204 / 1.024 =
                        // 199.2, which is cast down to 199.
                        speed += (int) (byte_diff / time_diff / 1.024);
                    }
                    // Stores this pass's bytes as the baseline for the next pass.
                    mByteMap.put(column, bytes);
                } else {
                    mByteMap.put(column, bytes);
                }
            }
            // Moved once after the loop, so every row in this pass is measured against the same
            // earlier instant.
            timestamp = currenttime;

            setDownloadStatus(""+count, speed + "KB/S");
        }
    }

    /**
     * The Handler is built during the activity's construction on the main thread, so onChange runs
     * there and can requery safely.
     */
    private class MyContentObserver extends ContentObserver {
        public MyContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            refresh();
        }
    }

    private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
           // Fires after each requery and recomputes count and speed from the fresh rows.
           updateDownloadUi();
        }
    }

    /**
     * Builds the shortcut grid in code, 9 columns of 110 px, and adds it to the shortcut_apps
     * container. Selection and focus both animate the highlight onto the selected cell, inset 2 px
     * left and right, 3 px at the top and 30 px at the bottom. A cell at (100,500) sized 110x140
     * gives the rectangle (102,503,208,610).
     */
    public void setupShortcutApps() {
        apps_grid = new GridView(this);
       
        m_menuAdapter = new MenuAdapter(this);
        apps_grid.setAdapter(m_menuAdapter);
        apps_grid.setOnItemClickListener(listener);
        apps_grid.setOnItemLongClickListener(lclick_listener);
        apps_grid.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> list, View view, int position, long id) {
                        if (view != null) {
                            Log.i("bssssss","has selected!");
                            // Raises the grid so the highlight region is not drawn under sibling
                            // tiles.
                            apps_grid.bringToFront(); 
                            int[] location =new int[2];
                            view.getLocationOnScreen(location);
                            mFocuseView.setDest(location[0]+2, location[1]+3, location[0]+view.getWidth()-2, location[1]+view.getHeight()-30 );
                            mFocuseView.setListener(null);
                            mFocuseView.startMv();
                        }
                    } 
                    @Override
                    public void onNothingSelected(AdapterView<?> list) {
                    } 
                });
        apps_grid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // When focus enters the grid, the selection may not change, so onItemSelected
                    // would not fire; the highlight is moved to the already-selected cell here
                    // instead.
                    View selectedView = apps_grid.getSelectedView();
                    if (selectedView != null) {
                        Log.i("bssssss", "has focused!");
                        apps_grid.bringToFront(); 
                        int[] location = new int[2];
                        selectedView.getLocationOnScreen(location);
                        mFocuseView.setDest(location[0]+2, location[1]+3, location[0]+selectedView.getWidth()-2, location[1]+selectedView.getHeight()-30 );
                        mFocuseView.setListener(null);
                        mFocuseView.startMv();                        
                    }
                }
            }
        });
        apps_grid.setColumnWidth(110);
        apps_grid.setNumColumns(9);
        apps_grid.setSelector(R.drawable.bgb2);
        
        shortcut_apps.addView(apps_grid);
        
    }

    /**
     * A click snaps the highlight onto the cell using the same insets as selection. It then opens
     * the bottom menu for the add button or starts the app's intent; a missing activity shows the
     * package_no_found toast.
     */
    public AdapterView.OnItemClickListener listener = new GridView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            apps_grid.bringToFront(); 
            int[] location =new int[2];
            v.getLocationOnScreen(location);
            mFocuseView.setCurrent(location[0]+2, location[1]+3, location[0]+v.getWidth()-2, location[1]+v.getHeight()-30 );
            mFocuseView.setListener(null);
            mFocuseView.initView();
            
            MainmenuManager.MenuInfo info = (MainmenuManager.MenuInfo) m_menuAdapter.getItem(position);

            try {
                    if (info.isaddbutton) {
                        showBottomMenu();
                    } else {
                        LauncherActivity.this.startActivity(info.m_appIntent);
                    }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(LauncherActivity.this,
                        getString(R.string.package_no_found),
                        Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    };
    
    /**
     * A long press on any cell opens the bottom menu, and returning true consumes the press so no
     * normal click follows.
     */
    public AdapterView.OnItemLongClickListener lclick_listener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> av, View view, int position, long id) {
            showBottomMenu();
            return true;
        }
    };

    /**
     * Notifying the adapter and setting it again makes the grid rebuild every cell view from the
     * adapter's current data.
     */
    public void updateShortcutApps() {
        m_menuAdapter.notifyDataSetChanged();
        apps_grid.invalidateViews();
        apps_grid.setAdapter(m_menuAdapter);
    }
    
    /**
     * Used for the tile buttons: it snaps the highlight with a 2 px inset on all sides, raises the
     * container, then launches the tile's target through onClick_Event.
     */
    public class ViewClickListener implements View.OnClickListener {
        
        private final View mParent;

        private float tx_shift=0;
        private float ty_shift=0;
        
        private float bx_shift=0;
        private float by_shift=0;
        public ViewClickListener(View parent) {
            mParent = parent;
        }
        @Override
        public void onClick(View view) {
            mParent.bringToFront();
            int[] location =new int[2];
            view.getLocationOnScreen(location);
            mFocuseView.setCurrent(location[0]+2, location[1]+2, location[0]+view.getWidth()-2, location[1]+view.getHeight()-2 );
            mFocuseView.setListener(null);
            mFocuseView.initView();
            
            onClick_Event(view);
        }
    }


    /**
     * Chooses the target by the clicked view's id. Targets in other packages are started by
     * explicit component, and a missing one shows the package_no_found toast. The clock tile does
     * nothing.
     */
    public void onClick_Event(View view) {
   
    	switch (view.getId()) {
    	
        case R.id.mele_website:
            Intent webIntent = new Intent();
            webIntent.setAction(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse("http://www.launcher-vendor.example/"));
            webIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            try {
				startActivity(webIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(LauncherActivity.this,
						getString(R.string.package_no_found),
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
            break;
        case R.id.clock:
            break;
        case R.id.wifi:
        	try {
        		// getPackageInfo throws NameNotFoundException when the settings package is absent,
        		// so the toast path is reached before any launch is tried.
        		getPackageManager().getPackageInfo("com.welroren.settings", PackageManager.GET_ACTIVITIES);
        		Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.welroren.settings","com.welroren.settings.MeleSettings"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				Toast.makeText(LauncherActivity.this,
						getString(R.string.package_no_found),
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
            break;
        case R.id.system_manage:
            Intent intent = new Intent(LauncherActivity.this, SystemManage.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            break;
        case R.id.download:
            Intent it = new Intent();
            it.setComponent(new ComponentName("com.android.providers.downloads.ui",
                    "com.android.providers.downloads.ui.MyDownloadMananger"));
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(LauncherActivity.this,
						getString(R.string.package_no_found),
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
            break;	
        case R.id.system_sdk_new:
        	Intent intent2 = new Intent();
        	intent2.setClassName("com.android.onlineupgrade",
        			"com.android.onlineupgrade.SystemUpgrade");
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
				startActivity(intent2);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(LauncherActivity.this,
						getString(R.string.package_no_found),
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
            break;	
        case R.id.music_apps:
        	// The category tiles open the same Myapps screen and differ only in the "appclass"
        	// extra, which is the tile's id name as a string.
        	Intent intent3 = new Intent(LauncherActivity.this,Myapps.class);
            intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent3.putExtra("appclass", "music_apps");
            startActivity(intent3);
            break;
        case R.id.tv_apps:
            Intent intent4 = new Intent(LauncherActivity.this,Myapps.class);
            intent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent4.putExtra("appclass", "tv_apps");
            startActivity(intent4);
            break;
        case R.id.film_apps:
            Intent intent5 = new Intent(LauncherActivity.this,Myapps.class);
            intent5.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent5.putExtra("appclass", "film_apps");
            startActivity(intent5);
            break;
        case R.id.game_apps:
            Intent intent6 = new Intent(LauncherActivity.this,Myapps.class);
            intent6.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent6.putExtra("appclass", "game_apps");
            startActivity(intent6);
            break;
        case R.id.education_apps:
            Intent intent7 = new Intent(LauncherActivity.this,Myapps.class);
            intent7.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent7.putExtra("appclass", "education_apps");
            startActivity(intent7);
            break;
        case R.id.all_apps:
        	Intent intent1 = new Intent(LauncherActivity.this, AllAppList.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent1);
            break;
        default:
            break;
        }
    }

    /**
     * The time label gets "HH mm" with a space, because the colon is a separate view that
     * MyHandler blinks. The date label is rebuilt only when the day changes.
     */
    public void updateClock() {
    	
		Date date = new Date();
        
        time_text.setText(getCurrentDate("HH mm"));

        String datenow2 = getCurrentDate("MM.dd");
        if (!datenow2.equals(datenow)) {
        	
        	datenow=datenow2;
        	
        	CalendarUtil cla = new CalendarUtil(this);
        	
        	// CalendarUtil's month and day texts are joined to form the fourth format argument of
        	// the date string.
        	String month = cla.getChineseMonth(Integer.parseInt(getCurrentDate("yyyy")), 
        			Integer.parseInt(getCurrentDate("MM")), 
        			Integer.parseInt(getCurrentDate("dd")));
    		String day = cla.getChineseDay(Integer.parseInt(getCurrentDate("yyyy")), 
        			Integer.parseInt(getCurrentDate("MM")), 
        			Integer.parseInt(getCurrentDate("dd")));
    		
        	// The R.string.date format must accept four string arguments: month, day, weekday name
        	// and the CalendarUtil text.
        	String datestring = String.format(getResources().getString(R.string.date), getCurrentDate("MM"), getCurrentDate("dd"), weekday[date.getDay()],
        			month+day);
        	date_text.setText(datestring);
        }
    }

    /**
     * Formats the current moment with the default locale and time zone; each call takes a fresh
     * Date.
     */
    public String getCurrentDate(String format) {
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(now);
    }

    /**
     * ACTION_TIME_TICK arrives once a minute, and the other three actions cover configuration,
     * time zone and manual time changes. The uninstall callback removes a package's shortcut and
     * rebuilds the grid, or swaps in the new-upgrade icon. The network receiver listens for
     * connectivity, connection-quality and RSSI changes.
     */
    private void registerReceivers() {
        IntentFilter clockIntentFilter = new IntentFilter();
        clockIntentFilter.addAction(Intent.ACTION_TIME_TICK);
        clockIntentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        clockIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        clockIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(m_clockReceiver, clockIntentFilter);

        mIUninstallReceiver = new UninstallReceiver.IUninstallReceiver() {
            @Override
            public void remove(String packageName) {
                Log.i("bssss", "remove is called");
                m_menuAdapter.deleteShortCut(packageName);
                m_menuAdapter.notifyDataSetChanged();
                apps_grid.invalidateViews();
                apps_grid.setAdapter(m_menuAdapter);
            }

            @Override
            public void notifynewsdk() {
            	system_sdk_new.setImageResource(R.drawable.system_sdk_new);
            }
        };
        UninstallReceiver.addCallback(mIUninstallReceiver);
        
        IntentFilter ni = new IntentFilter();
        ni.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        ni.addAction("android.net.conn.INET_CONDITION_ACTION");
        ni.addAction("android.net.wifi.RSSI_CHANGED");
        registerReceiver(mNetBroadcastReceiver, ni);
    }

    /**
     * Mirrors registerReceivers; unregisterReceiver throws IllegalArgumentException for a receiver
     * that is not registered, so this must run exactly once per registration.
     */
    private void unregisterReceivers() {
        unregisterReceiver(m_clockReceiver);
        UninstallReceiver.removeCallback(mIUninstallReceiver);
        unregisterReceiver(mNetBroadcastReceiver);
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Closes the IconDb instance if one exists, closes the download cursor and removes pending
        // message 12, which ends the colon blink loop before the receivers are released.
        super.onDestroy();
        IconDb db = IconDb.getInstance();
        if (db != null) {
            db.closedb();
        }

        if (mDownloadCursor != null ) {
            mDownloadCursor.close();
        }
        mHandler.removeMessages(12);
        unregisterReceivers();
    }

    @Override
    public boolean onKeyDown(int kCode, KeyEvent kEvent) {
        // all keys are swallowed while the first-boot popup is showing
        if (mIsFirstPopupShow) {
            return true;
        }
        switch (kCode) {
            // Back is consumed without action, so it never leaves the home screen.
            case KeyEvent.KEYCODE_BACK:
                break;
            case KeyEvent.KEYCODE_MENU:
            	showBottomMenu();
                break;
            default:
                return super.onKeyDown(kCode, kEvent);

        }
        return true;
    }
    
    MyPopupMenu mPopupWindow;
    /**
     * A new popup is built on every call. mIappAdapter lets it mark apps that already have
     * shortcuts, and mIpopupMenu receives its add and delete requests.
     */
    public void showBottomMenu() {
        mPopupWindow = new MyPopupMenu(this, mIappAdapter);
        
        mPopupWindow.setInterface(mIpopupMenu);
        mPopupWindow.showAtLocation((View) findViewById(R.id.root_layout), Gravity.BOTTOM, 0, 0); 
    }
    public AppAdapter.IAppAdapter mIappAdapter = new AppAdapter.IAppAdapter() {
        @Override
        public boolean hasApp(ResolveInfo ai) {
            // Delegates to the adapter, which holds the current shortcut list.
            return m_menuAdapter.hasShortCut(ai);
        }
    };
    /**
     * Add and delete both move the highlight onto the grid's first child view, apply the change
     * through the adapter and rebuild the grid. addItem returns the adapter's result.
     */
    public MyPopupMenu.IPopupMenu mIpopupMenu = new MyPopupMenu.IPopupMenu() {
        @Override
        public void deleteItem(ResolveInfo appinfo) {
            apps_grid.getChildCount();
            View view = apps_grid.getChildAt(0);
            int[] location =new int[2];
            view.getLocationOnScreen(location);
            mFocuseView.setDest(location[0]+2, location[1]+3, location[0]+view.getWidth()-2, location[1]+view.getHeight()-30 );
            mFocuseView.setListener(null);
            mFocuseView.startMv();
            m_menuAdapter.deleteShortCut(appinfo);
            m_menuAdapter.notifyDataSetChanged();
            apps_grid.invalidateViews();
            apps_grid.setAdapter(m_menuAdapter);
        }

        @Override
        public boolean addItem(ResolveInfo appinfo) {
            apps_grid.getChildCount();
            View view = apps_grid.getChildAt(0);
            int[] location =new int[2];
            view.getLocationOnScreen(location);
            mFocuseView.setDest(location[0]+2, location[1]+3, location[0]+view.getWidth()-2, location[1]+view.getHeight()-30 );
            mFocuseView.setListener(null);
            mFocuseView.startMv();
            boolean ret = m_menuAdapter.addShortCut(appinfo);
            m_menuAdapter.notifyDataSetChanged();
            apps_grid.invalidateViews();
            apps_grid.setAdapter(m_menuAdapter);
            return ret;
        }
    };

    /**
     * flag 1 reads the NetworkInfo extra: Wi-Fi and Ethernet icons follow the connected state, and
     * any other type leaves the icon unchanged. flag 2 maps the new RSSI to levels 0-3, shown as
     * wifi1-wifi4. A missing RSSI extra defaults to -256, which maps to level 0 and shows wifi1.
     */
    public void updateNetworkState(Intent intent, int flag) {
        if (flag == 1) {
            NetworkInfo info = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            System.out.println("======info====" + info + "===info_type===" + info.getType());
            switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                if (info.isConnected()) {
                    network_state.setImageResource(R.drawable.wifi4);
                } else {
                    network_state.setImageResource(R.drawable.wifi0);
                }
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                if (info.isConnected()) {
                    network_state.setImageResource(R.drawable.eth);
                } else {
                    network_state.setImageResource(R.drawable.wifi0);
                }
                break;
            }
        } else if (flag == 2) {
                int level = WifiManager.calculateSignalLevel(
                        intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -256), 4);
                if (level == 0) {
                    network_state.setImageResource(R.drawable.wifi1);
                } else if (level == 1) {
                    network_state.setImageResource(R.drawable.wifi2);
                } else if (level == 2) {
                    network_state.setImageResource(R.drawable.wifi3);
                } else if (level == 3) {
                    network_state.setImageResource(R.drawable.wifi4);
                }
            }
    }

    class ClockBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is checked again because onReceive gets any intent sent to this receiver,
            // not only the four filtered actions.
            if (action.equals(Intent.ACTION_TIME_TICK) ||
                    action.equals(Intent.ACTION_CONFIGURATION_CHANGED) ||
                    action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
                    action.equals(Intent.ACTION_TIME_CHANGED)) {
                updateClock();
            }
        }
    }
    
    class NetworkStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // AUTO_TIME is read and then set to 1 before the action is handled. Only the RSSI
            // branch writes the read value back; after connectivity actions the setting stays 1.
            // If the setting is missing or cannot be written, the exception skips this broadcast's
            // icon update.
            String action = intent.getAction();
            int nNetTimeVal=-1;
            try{
            	nNetTimeVal=Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME); 
            	Settings.System.putInt(getContentResolver(),Settings.System.AUTO_TIME, 1);
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    || action.equals("android.net.conn.INET_CONDITION_ACTION")) {
                updateNetworkState(intent, 1);
            }
            if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                updateNetworkState(intent, 2);
                Settings.System.putInt(getContentResolver(),Settings.System.AUTO_TIME, nNetTimeVal);
            }
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
        }
    }
    
    /**
     * The no-argument Handler binds to the looper of the thread that creates it; onCreate creates
     * it on the main thread, so every case here may touch views.
     */
    class MyHandler extends Handler {
        public MyHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 12:
                    // blink the clock colon once a second
                    if(timetoggle==0){
                        time_colon.setText(":");
                        timetoggle=1;
                    }
                    else{
                        time_colon.setText("");
                        timetoggle=0;
                    }
                    
                    Message msg0 = obtainMessage(12);
                    
                    sendMessageDelayed(msg0,1000);
                break;
                case 14:
                    // Only arg1 == 0 adds a MeleView over the root layout; any other value does
                    // nothing.
                    if (msg.arg1 == 0) {
                        MeleView _mView = new MeleView(LauncherActivity.this);
                        RelativeLayout layout = (RelativeLayout) findViewById(R.id.root_layout);
                        layout.addView(_mView);
                            
                    }
                    break;
                case 15:
                    // msg.obj must hold an ObjectAnimator; it is started together with a 1.11x
                    // scale of the highlight.
                    ObjectAnimator animator = (ObjectAnimator) msg.obj;
                    animator.start();
                    mFocuseView.startScale(1.11f);
                    break;
                case 99:
                    // The null check covers launches where the popup was never set up. Clearing
                    // the flag re-enables key handling, and stopping the text timer ends message
                    // 100.
                    if (mFirstPopupView != null) {
                        mIsFirstPopupShow = false;
                        mFirstPopupChangeTextTimer.cancel();
                        RelativeLayout view = (RelativeLayout) findViewById(R.id.root_layout);
                        view.setFocusable(true);
                        mFirstPopupView.setVisibility(View.GONE);
                    }
                    break;
                case 100:
                    if (mFirstPopupView != null && mIsFirstPopupShow) {
                        // The index alternates between 0 and 1, so mInitTextArrays must keep
                        // exactly two entries.
                        mInitInfo.setText(getString(mInitTextArrays[mInitTextIndex]));
                        if (mInitTextIndex == 0) {
                            mInitTextIndex = 1;
                        } else if (mInitTextIndex == 1) {
                            mInitTextIndex = 0;
                        }                       
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Draws one fixed line of white 30 px anti-aliased text at (500,100) on top of the root
     * layout.
     */
    public class MeleView extends View {

        public MeleView(Context context) {
            super(context);
        }
        
        protected void onDraw(Canvas canvas) {
            Paint _mPaint = new Paint();
            _mPaint.setColor(Color.WHITE);
            _mPaint.setAntiAlias(true);
            _mPaint.setTextSize(30);
            String data = unicodeToString("\u6b22\u8fce\u4f7f\u7528Example\u516c\u53f8\u7684Launcher!");
            canvas.drawText(data,500,100,_mPaint);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        }
    }
    public static String unicodeToString(String str) {
          
        // Group 1 is the whole escape and group 2 its hex digits. String.replace replaces every
        // copy of that escape, so repeated escapes are all handled on the first match.
        Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
        Matcher matcher = pattern.matcher(str);
        char ch;
        while (matcher.find()) {
            ch = (char) Integer.parseInt(matcher.group(2), 16);
            str = str.replace(matcher.group(1), ch + "");    
        }
        return str;
    }
    
    
    /**
     * Reacts only to gaining focus: it raises the container and animates the highlight onto the
     * button with a 2 px inset on each side. Losing focus leaves the highlight in place until
     * another view takes it.
     */
    public class ViewFocusListener implements View.OnFocusChangeListener {

        private final View mParent;

        private float tx_shift=0;
        private float ty_shift=0;
        
        private float bx_shift=0;
        private float by_shift=0;
        public ViewFocusListener(View parent) {
            mParent = parent;
        }

        public void onFocusChange(View view, boolean flag) {
            if(flag) {
                mParent.bringToFront();
                int[] location =new int[2];
                view.getLocationOnScreen(location);
                
                mFocuseView.setDest(location[0]+2, location[1]+2, location[0]+view.getWidth()-2, location[1]+view.getHeight()-2 );
                mFocuseView.setListener(null);
                mFocuseView.startMv();
            }
        }
    }
    public MD5.IMD5 mIMD5 = new MD5.IMD5() {
    };
    
    /**
     *
     * Copies the bundled databases from raw resources on first run.
     *
     */  
    
    public void importInitDatabase() {

    	// mkdir creates only the last directory level and assumes the parent exists.
    	File dir = new File(dirPath);                
        if (!dir.exists()){            
        	dir.mkdir();                  
           }

    	File my_apps_FS = new File(dir, "my_apps");
    	File my_icon_FS = new File(dir, "my_icon");
    	
    	try {
    		    		
    		// Each database file is copied only when it is absent, so later launches keep any
    		// changes written to it.
    		if(!my_apps_FS.exists())
    		{
    			my_apps_FS.createNewFile();
    			
    			InputStream is = getApplicationContext().getResources().openRawResource(R.raw.my_apps);
    	    	FileOutputStream fos = new FileOutputStream(my_apps_FS);			
    		
    	    	CommonUtility.copyStream(is, fos);
    	    	is.close();
    	    	fos.close();
    		}    		    		
    		if(!my_icon_FS.exists())
    		{
    			my_icon_FS.createNewFile();
    			
    			InputStream is = getApplicationContext().getResources().openRawResource(R.raw.my_icons);    		
    			FileOutputStream fos = new FileOutputStream(my_icon_FS);			
    		
    			CommonUtility.copyStream(is, fos);
    	    	is.close();
    	    	fos.close();
    		}
    	    			// IconDb is constructed after both files are in place; onDestroy later
    	    			// reaches a database through IconDb.getInstance().
    	    			IconDb db = new IconDb(this);
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();    	    	}
    		catch(IOException e){
    		e.printStackTrace();    
    	    	}
    	
    }
    private boolean isFirstBootup() {
        // The flag is stored under the key "firstboot" in a private preferences file. It returns
        // true only on the very first call for this app's data.
        SharedPreferences sp = this.getSharedPreferences("firstboot", Context.MODE_PRIVATE);
        if (sp.contains("firstboot")) {
            return false;
        }else{
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("firstboot", 1);
            // commit writes synchronously, so the flag is on disk before the popup is scheduled.
            editor.commit();
            return true;
        }
    }
}
