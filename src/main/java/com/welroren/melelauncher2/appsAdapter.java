/*
 * Turns the shortcut list held by the shared appsManager for one apps class into grid cells, each
 * showing an icon, a title and a background chosen by position. The adapter keeps its own copy of
 * the shortcut count and refreshes it after each add or delete. That count caps the grid at 18
 * cells and blocks additions once 19 or more shortcuts exist. Icons come from a drawable named by
 * IconDb when it knows the package, otherwise from the shortcut's own drawable.
 */
package com.welroren.melelauncher2;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class appsAdapter extends BaseAdapter
{
    private Context m_context;
    private IconDb mIconDb;
    private appsManager m_appsManager;
    private int m_appsCount;
    private int m_appsclass;
    /**
     * Becomes false once the count reaches 19, and is reset to true only by a delete that brings
     * the count below 19.
     */
    private boolean mcanadd = true;
    
    public appsAdapter(Context context, int appsclass)
    {
          m_context = context;
          m_appsclass = appsclass;
          mIconDb = IconDb.getInstance();
          m_appsManager = appsManager.getInstance(context, appsclass);
          m_appsCount = m_appsManager.getAppsCount();
          if(m_appsCount >= 19)
        	  mcanadd = false;
    }
    
    
    @Override
    public int getCount()
    {
    	// With 19 or more shortcuts only 18 cells are shown; for example, 25 shortcuts still give
    	// 18, while 7 give 7.
    	return (m_appsCount >= 19) ? 18 : m_appsCount;
    }

    @Override
    public Object getItem(int position)
    {
    	return m_appsManager.getAppsInfo(position);
    }

    @Override
    public long getItemId(int position)
    {
    	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
         int index;
         appsManager.appsInfo appInfo;

         index = position % m_appsCount;
         appInfo = m_appsManager.getAppsInfo(position);
         // A recycled cell is filled anew for this position.
    	 if(convertView == null)
    	 {
             convertView = LayoutInflater.from(m_context).inflate(R.layout.apps_view, null);
    	 }
         ImageView iconView = (ImageView) convertView.findViewById(R.id.app_icon);
           
         TextView titleView = (TextView) convertView.findViewById(R.id.app_title);
         final RelativeLayout bgLayout = (RelativeLayout) convertView.findViewById(R.id.app_bg);
          
         // Backgrounds cycle through eight drawables, so position 10 uses appsbg2.
         int resid =  m_context.getResources().getIdentifier("appsbg" + (position % 8),"drawable",m_context.getPackageName());
         bgLayout.setBackgroundResource(resid);
            
         // The cell at the last index of the count shows the resource in displayIconID instead of
         // an app icon.
         if(position == (m_appsCount - 1))
         {
            iconView.setImageResource(appInfo.displayIconID);
         }
         else
         {
             if(mIconDb != null)
             {
            	 // IconDb is keyed by the package of the shortcut's component, and an icon it
            	 // names takes precedence over the app's own drawable.
            	 String iconName = mIconDb.getIconName(appInfo.m_appIntent.getComponent().getPackageName());
                 if(iconName != null)
                 {
            	       int id = m_context.getResources().getIdentifier(iconName, "drawable", m_context.getPackageName());
                       iconView.setImageResource(id);
                 }
                 else
                 {
                	   iconView.setImageDrawable(appInfo.drawable);
                 }
                 
             }
             else
             {
				       iconView.setImageDrawable(appInfo.drawable);
             }
         }
         
         titleView.setText(appInfo.name);
        
          return convertView;
    }
    
    public void deleteShortCut(ResolveInfo appinfo)
    {
    	 m_appsManager.deleteShortCut(appinfo);
    	 // Re-reading the count after a delete is what lets addShortCut accept new shortcuts
    	 // again.
    	 m_appsCount = m_appsManager.getAppsCount();
    	 if(m_appsCount < 19)
    		 mcanadd = true;
    }
    
    public void deleteShortCut(String packagename)
    {
    	 m_appsManager.deleteShortCut(packagename);
    	 m_appsCount = m_appsManager.getAppsCount();
    	 if(m_appsCount < 19)
    		 mcanadd = true;
    }
    
    public boolean hasShortCut(ResolveInfo appinfo)
    {
    	return m_appsManager.hasShortCut(appinfo);
    }
    
    public boolean addShortCut(ResolveInfo appinfo)
    {
    	// Returns false and adds nothing once the cap is reached, so callers must check the
    	// result.
    	if(mcanadd)
    	{
    	    m_appsManager.addShortCut(appinfo);
            m_appsCount = m_appsManager.getAppsCount();
            if(m_appsCount >= 19)
        	    mcanadd = false;
            return true;
    	}
    	return false;
    }
}
