/*
 * Adapts the MainmenuManager shortcut list for display, showing at most nine cells and blocking
 * adds once ten entries exist. Cell backgrounds cycle through eight drawables by position. The
 * last position shows the add entry's resource icon. Other cells use the drawable IconDb names for
 * the package, or the app's own icon when IconDb has none. Add and delete calls go to the manager
 * and then re-read the count, so m_menuCount must be refreshed after each change for getCount and
 * getView to match the list.
 */
package com.welroren.melelauncher2;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MenuAdapter extends BaseAdapter {
	private int m_menuCount = 0;
	private MainmenuManager m_menuManager;
	private IconDb mIconDb;
	/**
	 * The count includes the add entry. Adding is blocked once it reaches 10 and allowed again
	 * when it drops below 10.
	 */
	private boolean mcanadd = true;
	private Context m_context;

	public MenuAdapter(Context context) {
		m_menuManager = MainmenuManager.getInstance(context);
		m_menuCount = m_menuManager.getMenuCount();
		mIconDb = IconDb.getInstance();
		m_context = context;
		if(m_menuCount>=10){
			mcanadd = false;
		}
		// Saturation 0 makes the filter render in grayscale.
		mColorMatrix.setSaturation(0);
		mColorFilter = new ColorMatrixColorFilter(mColorMatrix);

	}

	@Override
	public int getCount() {
		// With 10 entries, positions 0–8 are shown, so the last shortcut at 9 is hidden. The add
		// entry, always last, is then hidden as well.
		return (m_menuCount>=10)?9:m_menuCount;
	}

	@Override
	public Object getItem(int position) {
		return m_menuManager.getMenuInfo(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private ColorMatrix mColorMatrix = new ColorMatrix();
    private ColorMatrixColorFilter mColorFilter;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		int index = position % m_menuCount;
		MainmenuManager.MenuInfo menuInfo = m_menuManager.getMenuInfo(position);
		// A recycled cell is filled anew for this position.
		if (v == null) {
			v = LayoutInflater.from(m_context).inflate(
					R.layout.action_view, null);
		}
		ImageView iv = (ImageView) v.findViewById(R.id.app_icon);
		TextView tx = (TextView) v.findViewById(R.id.app_title);
		RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.app_layout);
		
		// Position modulo 8 picks the background, so position 9 uses menubg1.
		int bg = m_context.getResources().getIdentifier("menubg"+ (position%8), "drawable", m_context.getPackageName());
		layout.setBackgroundResource(bg);

		String iconname;
		// The add entry is recognised by position alone, because it is always last in the
		// manager's list.
		if (position == (m_menuCount - 1)) {
			iv.setImageResource(menuInfo.displayIconID);
		} else {
			// IconDb's static instance is null when no IconDb has been constructed; the app's own
			// icon is used then.
			if (mIconDb != null) {
				iconname = mIconDb.getIconName(menuInfo.m_appIntent
						.getComponent().getPackageName());
				if (iconname != null) {
					int id = m_context.getResources().getIdentifier(iconname, "drawable",
							m_context.getPackageName());
					iv.setImageResource(id);
				} else {
					iv.setImageDrawable(menuInfo.drawable);
				}
			} else {
				iv.setImageDrawable(menuInfo.drawable);
			}
		}

		tx.setText(menuInfo.name);
		return v;
	}

	public void deleteShortCut(ResolveInfo appinfo) {
		m_menuManager.deleteShortCut(appinfo);
		m_menuCount = m_menuManager.getMenuCount();
		if (m_menuCount < 10) {
			mcanadd = true;
		}
	}
	public void deleteShortCut(String packagename) {
		m_menuManager.deleteShortCut(packagename);
		m_menuCount = m_menuManager.getMenuCount();
		if (m_menuCount < 10) {
			mcanadd = true;
		}
	}
	public boolean hasShortCut(ResolveInfo appinfo){
		return m_menuManager.hasShortCut(appinfo);
	}
	/**
	 * Returns false without changing anything when the limit has been reached; otherwise the
	 * manager adds the entry and the limit is checked again.
	 */
	public boolean addShortCut(ResolveInfo appinfo) {
		boolean isok=false;
		if (mcanadd) {
			m_menuManager.addShortCut(appinfo);
			m_menuCount = m_menuManager.getMenuCount();
			if (m_menuCount >= 10) {
				mcanadd = false;
			}
			isok=true;
		}
		return isok;
	}
}
