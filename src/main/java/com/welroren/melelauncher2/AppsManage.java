/*
 * Lets the user pick installed non-system apps from a twelve-column grid and then either move them
 * to external storage or uninstall them. The sort_type extra of the starting intent chooses the
 * action: 1, the default, moves and 2 uninstalls. setupAppsInfo builds the appinfo list that
 * MyAdapter shows, and clicking an item toggles its check and move_count. The OK button sends one
 * request per checked app, and each observer result is posted to mHandler. countDownResult
 * rebuilds the list once every result is in. A package-removed receiver also drops uninstalled
 * apps from the grid.
 */
package com.welroren.melelauncher2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageManager;
import android.content.pm.IPackageMoveObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.content.InstallLocationUtils;

import java.util.ArrayList;
import java.util.List;

public class AppsManage extends Activity {
	
	GridView appPage;
	LinearLayout mLinear;
	/**
	 * While the user selects, this is the number of checked entries. Once OK is pressed, it is the
	 * number of requests still waiting for a result.
	 */
	int move_count = 0; 
	/**
	 * Number of twelve-item pages; it bounds D-pad paging.
	 */
	int PageCount = 0;
	Button mb_ok;
	Button mb_cancel;
	int sort_type;
	PackageDeleteObserver mPackageDeleteObserver;
	PackageMoveObserver mPackageMoveObserver;
	IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
	UninstallReceiver uninstall_receiver = new UninstallReceiver();
	MyAdapter mMyAdapter;
	List<PackageInfo> packages ;
	List<Appresinfo> appinfo = new ArrayList<Appresinfo>();
	private int currentPage = 0;
	/**
	 * The handler is created on the main thread. Observer callbacks arrive on binder threads and
	 * reach the views only through it. What 4 carries a delete result and what 3 a move result.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				processUninstallMsg(msg);
				break;
			case 3:
				processMoveMsg(msg);
				break;
			}
		};
	};
	
	public void processMoveMsg(Message msg) {
		// An app that failed to move is listed again.
		countDownResult(R.string.move_tosd);
	}

	public void processUninstallMsg(Message msg) {
		countDownResult(R.string.uninstall_text);
	}

	/**
	 * Every result counts down, failed or not. Once every pending request has reported back, the
	 * button gets okLabel back and is re-enabled, and the list is rebuilt.
	 */
	private void countDownResult(int okLabel) {
		move_count--;
		if(move_count==0){
			mb_ok.setText(getString(okLabel));
			mb_ok.setEnabled(true);
			appinfo.clear();
			setupAppsInfo();
			mMyAdapter.notifyDataSetChanged();
			appPage.invalidateViews();
			appPage.setAdapter(mMyAdapter);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps_manage_layout);
		// This call must come before the sort_type check below, because it is what reads sort_type
		// from the intent.
		setupAppsInfo();
		mLinear = (LinearLayout) findViewById(R.id.grid_layout);
		
		PageCount = (int) Math.ceil(appinfo.size()/12.0);
		mMyAdapter = new MyAdapter();
		appPage = new GridView(this);
		appPage.setAdapter(mMyAdapter);
		appPage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The holder is read from the clicked view, so the check mark changes at once
				// without rebinding.
				ViewHolder viewholder = (ViewHolder) view.getTag();
				
				// Unchecking lowers move_count and checking raises it, which keeps it equal to the
				// number of checked entries.
				if(appinfo.get(position).ischecked){
					appinfo.get(position).ischecked = false;
					viewholder.appcheck.setVisibility(View.GONE);
					move_count--;
				}else{
					appinfo.get(position).ischecked = true;
					viewholder.appcheck.setVisibility(View.VISIBLE);
					move_count++;
				}
			}
		});
		appPage.setNumColumns(12);
		appPage.setFocusable(true);
		appPage.setVerticalScrollBarEnabled(false);
		appPage.setSelector(R.drawable.app_selector);
		mLinear.addView(appPage);
		// Up and down are always consumed. Each scrolls the layout by one full layout height, so a
		// page spans the visible height.
		mLinear.setOnKeyListener(new View.OnKeyListener() {  
			  
	        public boolean onKey(View v, int keyCode, KeyEvent event) {  
	            boolean bol = false;  
	            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {  
	                if (currentPage > 0) {  
	                    currentPage--;  
	                    mLinear.scrollTo(0, mLinear.getHeight() * currentPage);  
	                    mLinear.invalidate();  
	                }  
	                bol = true;  
	    
	            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {  
	                if (currentPage < PageCount) {  
	                    currentPage++;  
	                    mLinear.scrollTo(0, mLinear.getHeight() * currentPage);  
	                    mLinear.invalidate();  
	                }  
	                bol = true;  
	            } 
	            return bol;  
	        }  
	    });  
		
		mb_ok = (Button) findViewById(R.id.id_ok);
		if(sort_type==1){
		mb_ok.setText(R.string.move_tosd);
		mb_ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// With nothing checked the press does nothing, so the button is never disabled
				// without a result to re-enable it.
				if (move_count==0) {
					return;
				}else{
				mb_ok.setText(getString(R.string.move_tosding));
				mb_ok.setEnabled(false);
				IPackageManager pm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
				try {
				// The callback is registered on the first press and reused by later ones.
				if(mPackageMoveObserver==null){
					mPackageMoveObserver = new PackageMoveObserver();
					pm.registerMoveCallback(mPackageMoveObserver);
				}
				// Every checked package goes to the primary physical volume.
				String volumeUuid = StorageManager.UUID_PRIMARY_PHYSICAL;
				for(Appresinfo obb : appinfo){
					if(obb.ischecked){
					// One request per checked entry. move_count already equals their number, so
					// each finished move counts it down once.
					pm.movePackage(obb.packagename, volumeUuid);					
					}
				}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			   }			
			}
		});
	}else if(sort_type==2){
		mb_ok.setText(getString(R.string.uninstall_text));
		mb_ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (move_count==0) {
					return;
				}else{
				mb_ok.setText(getString(R.string.uninstalling));
				mb_ok.setEnabled(false);
				PackageManager pm = getPackageManager();
				// Created once and reused; this one observer receives the results of all
				// deletions.
				if(mPackageDeleteObserver==null){
					mPackageDeleteObserver = new PackageDeleteObserver();
				}
				for(Appresinfo obb : appinfo){
					if(obb.ischecked){
						// No delete flags are passed; each result arrives in packageDeleted.
						pm.deletePackage(obb.packagename, mPackageDeleteObserver,0);					
					}
				}
			   }
			}
		});
	}
		
		mb_cancel = (Button) findViewById(R.id.id_cancell);
		mb_cancel.setText(R.string.cancel);
		mb_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			 	// Rebuilding from scratch unchecks every entry, so the count of checked entries is 0.
			 	move_count = 0;
			 	appinfo.clear();
				setupAppsInfo();
				mMyAdapter.notifyDataSetChanged();
				appPage.invalidateViews();
				appPage.setAdapter(mMyAdapter);
			}
		});
		// Paired with unregisterReceiver in onDestroy. Removals carry the package: scheme.
		filter.addDataScheme("package");
		registerReceiver(uninstall_receiver, filter);
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	public void setupAppsInfo(){
		Intent intent = getIntent();
		// Read again on every rebuild; a missing extra means 1, the move mode.
		sort_type = intent.getIntExtra("sort_type", 1);
		PackageManager pm = getPackageManager();
		 // A new checker on each rebuild reads the system's default install location once through
		 // init.
		 CanBeOnSdCardChecker mCanOnSdcard = new CanBeOnSdCardChecker();
		 mCanOnSdcard.init();
		 // packages shrinks as entries are dropped, while appinfo only grows. Callers therefore
		 // clear appinfo before calling this again.
		 packages = pm.getInstalledPackages(0);
		if (packages == null) {
			packages = new ArrayList<PackageInfo>();
		}
		for (int i = 0; i < packages.size(); i++) {
			ApplicationInfo ai = packages.get(i).applicationInfo;
			if((ai.flags & ApplicationInfo.FLAG_SYSTEM)!=0){
				// After removing at i, the next package slides into slot i, and i-- makes the
				// loop's i++ land on it again. Example: a removal at 2 sets i to 1, so the next
				// pass checks the new entry at 2.
				packages.remove(i);
				i--;
			}else{
			// In move mode only apps the checker accepts are listed; in any other mode every
			// non-system app is listed.
			if(sort_type==1){
			if(!mCanOnSdcard.check(ai)){
				packages.remove(i);
				i--;
				}else{
					Appresinfo tmp = new Appresinfo();	
					tmp.name = ai.loadLabel(pm).toString();
					tmp.drawable= ai.loadIcon(pm);
					tmp.packagename = ai.packageName;
					appinfo.add(tmp);
				}
			}else{
				Appresinfo tmp = new Appresinfo();	
				tmp.name = ai.loadLabel(pm).toString();
				tmp.drawable= ai.loadIcon(pm);
				tmp.packagename = ai.packageName;
				appinfo.add(tmp);
			}
		   }	
		}
		
		// Example: 25 listed apps give ceil(25/12.0) = 3 pages.
		PageCount = (int) Math.ceil(appinfo.size()/12.0);
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(uninstall_receiver);
	}
	public  class UninstallReceiver extends BroadcastReceiver  
	{  
	    @Override  
	    public void  onReceive(Context context, Intent intent)  
	    {    	
	    	if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){

	    		// The data URI has the form package:name, so its scheme-specific part is the
	    		// package name.
	    		String packageName =intent.getData().getSchemeSpecificPart();
				for (Appresinfo ob : appinfo) {
					if (ob.packagename.equals(packageName)) {
						appinfo.remove(ob);
						// A package is listed once; going on would break the iteration.
						break;
					}
				}
				// Setting the adapter again redraws the grid after the removal.
				mMyAdapter.notifyDataSetChanged();
				appPage.invalidateViews();
				appPage.setAdapter(mMyAdapter);
	    	}
	    }
	}	
	/**
	 * Each deletion result becomes a what-4 message with the return code in arg1.
	 * processUninstallMsg ignores the code and only counts down.
	 */
	class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
		public void packageDeleted(String packageName, int returnCode) {
			Message msg = mHandler.obtainMessage(4);
			msg.arg1 = returnCode;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * onCreated needs no action; only status changes are forwarded.
	 */
	class PackageMoveObserver extends IPackageMoveObserver.Stub {
		public void onCreated(int moveId, Bundle extras) {
		}

		public void onStatusChanged(int moveId, int status, long estMillis) throws RemoteException {
			// Only a finished move carries its result.
			if (!PackageManager.isMoveStatusFinished(status)) {
				return;
			}
			// Posted as what 3 with the final status in arg1; processMoveMsg counts down whether
			// or not the move succeeded.
			final Message msg = mHandler.obtainMessage(3);
			msg.arg1 = status;
			mHandler.sendMessage(msg);
		}
	}
	/**
	 * Stored as the tag of each inflated item, so recycled views skip the lookups and the click
	 * listener can reach the check mark.
	 */
	public class ViewHolder{
		public TextView apptext;
		public ImageView appImg;
		public ImageView appcheck; 
	}
   /**
    * Reads appinfo directly, so every change to that list must be followed by
    * notifyDataSetChanged.
    */
   public	class MyAdapter extends BaseAdapter {
		public int getCount() {
			return appinfo.size();
		}

		public Object getItem(int position) {
			return appinfo.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder;
			Appresinfo appres = appinfo.get(position);		
			if(convertView==null){
				viewholder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.app_add_item, null);
				viewholder.appImg = (ImageView) convertView.findViewById(R.id.ivAppIcon);
				viewholder.apptext = (TextView) convertView.findViewById(R.id.tvAppName);
				viewholder.appcheck = (ImageView) convertView.findViewById(R.id.app_has);
				convertView.setTag(viewholder);
			}else{
				viewholder = (ViewHolder) convertView.getTag();
			}
			viewholder.appImg.setImageDrawable(appres.drawable);
			viewholder.apptext.setText(appres.name);
			// The mark follows ischecked on every bind, so a recycled view never keeps another
			// item's mark.
			if(appres.ischecked){
				viewholder.appcheck.setVisibility(View.VISIBLE);
			}else{
				viewholder.appcheck.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * One grid entry: its label, icon, package name and whether it is checked for the pending
	 * action.
	 */
	public class Appresinfo {
		public String name;
		public Drawable drawable;
		public boolean ischecked = false;
		public String packagename;
	}
	/**
	 * A package may move to external storage only if it is not already external and not a system
	 * app, and its manifest prefers external or auto. An unspecified
	 * manifest location qualifies only when the system default is external.
	 */
	final class CanBeOnSdCardChecker {
		 /**
		  * System default install location, read once by init.
		  */
		 int mInstallLocation;
		 final IPackageManager mPm;

		 CanBeOnSdCardChecker() {
			mPm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
		}

		void init() {
			try {
				// If the call fails, mInstallLocation keeps its default of 0.
				mInstallLocation = mPm.getInstallLocation();
			} catch (RemoteException e) {
				Log.e("CanBeOnSdCardChecker", "Is Package Manager running?");
			}
		}

		boolean check(ApplicationInfo info) {
			boolean res = false;
			if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
				return false;
			}
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				return false;
			}
			if (info.installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL
					|| info.installLocation == PackageInfo.INSTALL_LOCATION_AUTO) {
				res = true;
			} else if (info.installLocation == PackageInfo.INSTALL_LOCATION_UNSPECIFIED
					&& mInstallLocation == InstallLocationUtils.APP_INSTALL_EXTERNAL) {
				res = true;
			}
			return res;
		}
	}
}
