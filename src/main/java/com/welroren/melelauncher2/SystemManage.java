/*
 * Builds a title-less tabbed screen anchored to the bottom of the window, with three tabs that
 * each host an activity. The first tab shows the running-apps list. The other two are AppsManage
 * views told apart by a sort_type extra of 1 or 2. After the tabs exist, onCreate restyles each
 * tab indicator and installs a listener that keeps one indicator highlighted with the system_tab
 * drawable while the rest stay transparent.
 */
package com.welroren.melelauncher2;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

public class SystemManage extends TabActivity
{
	 TabHost tabHost;
	 TabHost.TabSpec spec;
	 Intent intent;
	 TabWidget tabWidget;
	 ColorDrawable dw;
	 @Override
	public void onCreate(Bundle savedInstanceState) 
	 {
		    // Window features must be requested before any content is set, so this runs ahead of
		    // setContentView.
		    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			getWindow().setGravity(Gravity.BOTTOM);
			setContentView(R.layout.system_manage_layout);
			
			dw = new ColorDrawable(Color.TRANSPARENT);

			tabHost = getTabHost();
			
			// The intent and spec fields are reused for every tab, and each pair is handed to
			// addTab before it is replaced.
			intent = new Intent(this, RuningApps.class);
	        
	        spec = tabHost.newTabSpec("apps_inmem")
	                             .setIndicator(getString(R.string.apps_runing))
	                             .setContent(intent);
	        tabHost.addTab(spec);
	        
	        intent = new Intent(this, AppsManage.class);
	        intent.putExtra("sort_type", 1);
	        spec = tabHost.newTabSpec("soft_move")
	                             .setIndicator(getString(R.string.soft_move))
	                             .setContent(intent);
	        tabHost.addTab(spec);
	        
	        
	        intent = new Intent(this, AppsManage.class);
	        intent.putExtra("sort_type", 2);
	        spec = tabHost.newTabSpec("soft_remove")
	                             .setIndicator(getString(R.string.soft_remove))
	                             .setContent(intent);
	        tabHost.addTab(spec);
	        
	        
	        // The listener clears every indicator, then highlights the one at the current index.
	        // It reads the tabWidget field only when a tab changes, so the assignment below is
	        // enough because it runs before the listener is installed.
	        OnTabChangeListener o = new OnTabChangeListener()
	        {
	        	   public void onTabChanged(String tabId) 
	        	   {
	        		   for(int i = 0; i < tabWidget.getChildCount(); i++) 
	        		       tabWidget.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
	        		   
	                   int currentTab = tabHost.getCurrentTab();
	                        
	                   tabWidget.getChildAt(currentTab).setBackgroundResource(R.drawable.system_tab);
                          
	        	    }
	        };
	       
	        
	        tabWidget = tabHost.getTabWidget();
	        tabHost.setOnTabChangedListener(o);
	        
	        
	        // Indicators get fixed pixel sizes of 192 by 80, no padding and a transparent
	        // background. The title cast assumes each indicator lays out its title in a
	        // RelativeLayout, whose bottom rule is cleared so the text is centered instead.
	        for(int i = 0; i < tabWidget.getChildCount(); i++) 
		    {
		    	tabWidget.getChildAt(i).getLayoutParams().height = 80;
		    	tabWidget.getChildAt(i).getLayoutParams().width = 192;
		    	tabWidget.getChildAt(i).setPadding(0, 0, 0, 0);
		    	tabWidget.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
		    	
		    	
		    	TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
		    	tv.setTextSize(24);
                RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams)tv.getLayoutParams();
                titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
                titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		    }
			
	        tabHost.setCurrentTab(0);
	        // Tab 0 became current during the first addTab, before the listener was installed, so
	        // its highlight is applied by hand.
	        tabWidget.getChildAt(0).setBackgroundResource(R.drawable.system_tab);
	 }

}
