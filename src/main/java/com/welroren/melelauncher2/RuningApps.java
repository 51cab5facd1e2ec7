/*
 * Lets the user pick running apps and force-stop them. On every resume, refreshList rebuilds
 * mAppresinfos from the running processes, leaving out those whose importance is 170 or lower or
 * whose name contains a whitelisted prefix, and RuningAdapter shows the list in a twelve-column
 * grid. Tapping an item flips its ischecked flag and check mark; Cancel clears all flags, and
 * Clean force-stops every checked package and then rebuilds the list.
 */
package com.welroren.melelauncher2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;

public class RuningApps extends Activity {
	Button btn_cancell;
	Button btn_clean;
	GridView mGrid;
	LinearLayout mLinear;
	RuningAdapter mMyAdapter;

	/**
	 * Matched as substrings of the process name, not as exact package names.
	 */
	private final String mWhiteListArray[] = { "com.yunos","com.aliyun","com.netlive","com.welroren","com.android",
                                             "com.softwinner","com.svox","android.process"};
    /**
     * Shared by refreshList, both button handlers, the item click listener and RuningAdapter, and
     * all of them run on the UI thread.
     */
    List<Appresinfo> mAppresinfos = new ArrayList<Appresinfo>();
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps_inmem_layout);

		btn_cancell = (Button) findViewById(R.id.btn_cancell);
		btn_clean 	= (Button) findViewById(R.id.btn_clean);
		mLinear = (LinearLayout) findViewById(R.id.grid_layout);
		mMyAdapter = new RuningAdapter();
		mGrid = new GridView(RuningApps.this);
		mGrid.setAdapter(mMyAdapter);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Sets both the flag and the visible check mark directly, because getView applies
				// the flag only when a view is bound again; pos indexes mAppresinfos since the
				// adapter serves that list in order.
				ViewHolder viewholder = (ViewHolder) v.getTag();
				if(mAppresinfos.get(pos).ischecked) {
					mAppresinfos.get(pos).ischecked = false;
					viewholder.appcheck.setVisibility(View.GONE);
				} else {
					mAppresinfos.get(pos).ischecked = true;
					viewholder.appcheck.setVisibility(View.VISIBLE);
				}
			}
		});
		mGrid.setNumColumns(12);
		mGrid.setFocusable(true);
		mGrid.setVerticalScrollBarEnabled(false);
		mGrid.setSelector(R.drawable.app_selector);
		mLinear.addView(mGrid);

		btn_cancell.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears every flag; the adapter is notified and reattached inside the loop, so
				// with an empty list nothing is refreshed and with n entries the grid is rebound n
				// times.
				for(Appresinfo info: mAppresinfos) {
					info.ischecked = false;
                                        mMyAdapter.notifyDataSetChanged();
                                        mGrid.invalidateViews();
                                        mGrid.setAdapter(mMyAdapter);
				}
			}
		});
		btn_clean.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for(Appresinfo info: mAppresinfos) {
					if(info.ischecked) {
						ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
						activityManager.forceStopPackage(info.packagename);
					}
				}
				// Rebuilding afterwards drops apps that are no longer running and clears every
				// check, since refreshList creates new entries.
				refreshList();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt on each resume, which also covers first start because onResume
		// follows onCreate; coming back to the screen therefore loses any checks.
		refreshList();
	}

    private boolean isWhiteList(String name) {
        boolean ret = false;
        int listLen = mWhiteListArray.length;
        for(int i=0;i<listLen;i++) {
            // Substring test, so both com.android.chrome and a name like x.com.android.y count as
            // whitelisted.
            if(name.contains(mWhiteListArray[i])) {
                ret = true;
                break;
            }
        }
        return ret;
    }

	private void refreshList() {
		mAppresinfos.clear();
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		PackageManager mPm = getPackageManager();
		List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				ActivityManager.RunningAppProcessInfo apinfo = list.get(i);
				String pkgList[] = apinfo.pkgList;
		        // In ActivityManager a larger importance value means a less important process, so
		        // only those above 170 are listed, and foreground processes at 100 never are.
		        if (apinfo.importance > 170 && !isWhiteList(apinfo.processName)) {
					// One entry per package in the process, so a package that shows up in two
					// listed processes appears twice.
					for (int j = 0; j < pkgList.length; j++) {
						try {
							PackageInfo pkginfo = mPm.getPackageInfo(pkgList[j], 0);
							Appresinfo info = new Appresinfo();
							info.name = pkginfo.applicationInfo.loadLabel(mPm).toString();
							info.packagename = pkginfo.packageName;
							info.drawable = pkginfo.applicationInfo.loadIcon(mPm);
							info.ischecked = false;
							mAppresinfos.add(info);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		/**为GridView添加适配器 */
		
		mMyAdapter.notifyDataSetChanged();
		mGrid.invalidateViews();
		mGrid.setAdapter(mMyAdapter);
	}
	private class Appresinfo {
		public String name;
		public String packagename;
		public Drawable drawable;
		public boolean ischecked = false;
	}
	private class RuningAdapter extends BaseAdapter {

	    public int getCount() {
	        return mAppresinfos.size();
	    }
	
	    public Object getItem(int position) {
	        return mAppresinfos.get(position);
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }
	
	    /**
	     * Reuses a recycled view through its ViewHolder tag and always resets the check mark from
	     * ischecked, so a recycled view never keeps the mark of the entry it showed before.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        Appresinfo mInfo = mAppresinfos.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.app_add_item, null);
				holder.appImg = (ImageView) convertView.findViewById(R.id.ivAppIcon);
				holder.apptext = (TextView) convertView.findViewById(R.id.tvAppName);
				holder.appcheck = (ImageView) convertView.findViewById(R.id.app_has);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.appImg.setImageDrawable(mInfo.drawable);
			holder.apptext.setText(mInfo.name);
			if(mInfo.ischecked) {
				holder.appcheck.setVisibility(View.VISIBLE);
			} else {
				holder.appcheck.setVisibility(View.GONE);
			}
	        return convertView;
	    }
   }
   
   /**
    * Per-view cache of child views, stored as the item view's tag and read back by getView and the
    * click listener.
    */
   private class ViewHolder {
        public ImageView appImg;
        public TextView  apptext;
        public ImageView appcheck;
    }
}
