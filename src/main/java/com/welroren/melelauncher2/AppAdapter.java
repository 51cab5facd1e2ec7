/*
 * Turns a slice of a list of resolved activities into grid item views, each with an icon, a label,
 * a mark image and, in the regular layout, a colored background. The constructor copies one page
 * of the input into its own list and skips a fixed set of hidden packages. getCount reports only
 * the entries it kept. getView takes the icon from IconDb when IconDb names a drawable for the
 * package, and asks the caller's IAppAdapter whether to show the mark. setInterface must therefore
 * be called before the first getView.
 */
package com.welroren.melelauncher2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AppAdapter extends BaseAdapter
{
	/**
	 * A value of 1 selects the app_add_item layout with no background. Any other value selects
	 * app_item with a background taken from bgarray.
	 */
	private int ismenu=0;
	private List<ResolveInfo> mList;
	private Context mContext;
	private IconDb mIconDb;
	private PackageManager pm;
	private IAppAdapter mInterface;
	/**
	 * Count of kept entries, always equal to mList.size().
	 */
	private int mSize;
	private final String[] mHideListArray = {"com.adobe.flashplayer"
			,"com.yunos.dlnaserver"
			,"com.yunos.tv.app.remotecontrolserver"};
			
	
	public AppAdapter(Context context, List<ResolveInfo> list, int page, int value, int pagesize)
	{
		mContext = context;
		mIconDb = IconDb.getInstance();
		pm = context.getPackageManager();
		ismenu=value;
		mSize=0;
		mList = new ArrayList<ResolveInfo>();		
		final int pageCount = page * pagesize;
		final int listSize = list.size();
		// Copies indices from page*pagesize up to, but not including, page*pagesize+pagesize,
		// stopping early at the end of the list. Example: page 1, pagesize 40 and 100 entries give
		// indices 40 to 79. A hidden entry is dropped and no later entry takes its place.
		for(int i =pageCount, iEnd = i + pagesize; (i < listSize) && (i < iEnd); i++) {
			if(!isHidePackage(list.get(i))){
				mList.add(list.get(i));
				mSize++;
			}
		}
		
	}
	
	public void setInterface(IAppAdapter mObject)
	{
		mInterface = mObject;
	}
	
	public int getCount()
	{
		return mSize;
	}

	public Object getItem(int position)
	{
		return mList.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}
	/**
	 * Thirty-two background numbers; the drawable used is named menubg followed by the entry.
	 */
	private static int [] bgarray =new int[] {
		0,1,2,3,4,5,6,7,
		2,4,0,7,1,3,2,6,
		3,1,5,2,4,7,0,1,
		4,6,1,7,4,0,2,5};

	// Item background is picked from bgarray by position
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AppItem item = null;
		ResolveInfo info = mList.get(position);
		// position is always below mSize here, so i equals position.
		int i=position%mSize;

		if (null == convertView) {
			int rid = R.layout.app_item;
			// The layout is chosen only when a view is inflated and recycled views keep it. This
			// works because ismenu stays fixed for the adapter's life.
			if(ismenu==1){
				rid = R.layout.app_add_item;
			}
		    convertView = LayoutInflater.from(mContext).inflate(rid, null);

			item = new AppItem();
			item.mAppIcon = (ImageView)convertView.findViewById(R.id.ivAppIcon);
			item.mAppName = (TextView)convertView.findViewById(R.id.tvAppName);
			item.mAppHas = (ImageView)convertView.findViewById(R.id.app_has);
			convertView.setTag(item);
		} else {
			item = (AppItem)convertView.getTag();
		}
		
		if (null != mIconDb) {
			String icon = mIconDb.getIconName(info.activityInfo.packageName);
			if (null != icon) {
				// Looks the named drawable up by name in this app's own package.
				int id = mContext.getResources().getIdentifier(icon, "drawable", mContext.getPackageName());
				item.mAppIcon.setImageResource(id);
			} else {
				item.mAppIcon.setImageDrawable(info.loadIcon(pm));
			}
		} else {
			item.mAppIcon.setImageDrawable(info.loadIcon(pm));
		}

		item.mAppName.setText(info.loadLabel(pm));
		// Called with no null check, so setInterface must have supplied an object first.
		if (mInterface.hasApp(info)) {
			item.mAppHas.setVisibility(View.VISIBLE);
		} else {
			item.mAppHas.setVisibility(View.GONE);
		}
		if(ismenu!=1){
			RelativeLayout item2 = (RelativeLayout)convertView.findViewById(R.id.allapp_bg);
			// Example: position 9 reads bgarray[9] = 4 and uses menubg4; position 35 wraps to
			// index 3 and uses menubg3.
			item2.setBackgroundResource(mContext.getResources().getIdentifier("menubg"+bgarray[i%32],"drawable",mContext.getPackageName()));
		}
		return convertView;
	}

	
	private boolean isHidePackage(ResolveInfo info) {
		boolean ret = false;
		String pkgName = info.activityInfo.packageName;
		final int listLen = mHideListArray.length;
		for (int i = 0; i < listLen; ++ i) {
			// An exact, case-sensitive match on the package name.
			if (pkgName.equals(mHideListArray[i])) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	class AppItem
	{
		ImageView mAppIcon;
		TextView mAppName;
		ImageView mAppHas;
	}

	public interface IAppAdapter
	{
		boolean hasApp(ResolveInfo info);
	}
}
