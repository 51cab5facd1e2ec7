/*
 * Builds a full-width bottom popup that lists every launcher activity on the device in one
 * GridView, where tapping an app toggles whether it belongs to the caller's collection. The caller
 * supplies two callbacks: an AppAdapter.IAppAdapter that is handed to the grid's adapter at
 * construction, and an IPopupMenu set afterwards through setInterface, which does the actual add
 * or delete. The popup takes focus, closes on Back or an outside touch, and turns up and down keys
 * into page-sized scrolls of the grid container.
 */
package com.welroren.melelauncher2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.List;

public class MyPopupMenu extends PopupWindow {
	/**
	 * Callbacks the popup calls on item clicks; addItem returns false when the item could not be
	 * added, and the popup then shows the no-room toast instead of the marker.
	 */
	public interface IPopupMenu {
		boolean addItem(ResolveInfo info);
		void deleteItem(ResolveInfo info);
	}
	private Context m_context;
	private View         mMenuView;	
	private LinearLayout grid_layout;
	private LinearLayout menu_layout;
	private IPopupMenu   mIpMenu;
	/**
	 * Sets the grid's column count and is also the divisor used to work out PageCount.
	 */
	private int PageSize = 12;
	/**
	 * Index of the page the grid container is scrolled to; the key listener keeps it between 0 and
	 * PageCount and scrolls to currentPage times the container height.
	 */
	private int currentPage = 0;
	public MyPopupMenu(Context context,AppAdapter.IAppAdapter minterface) {  
	    super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
	    m_context = context;
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
	    mMenuView = inflater.inflate(R.layout.buttom_menu, null);
	    //获得指定的控件
	    menu_layout = (LinearLayout)mMenuView.findViewById(R.id.menu_layout);
	    menu_layout.setOnKeyListener(new View.OnKeyListener() {	
		    public boolean onKey(View v,int keyCode,KeyEvent event) {
			boolean ret = false;
			if(keyCode == KeyEvent.KEYCODE_BACK){
				dismiss();
				ret = true;
			}
			return ret;
		    }
	    });	
	    //获取到grid的layout上面去
	    grid_layout = (LinearLayout)mMenuView.findViewById(R.id.grid_layout);
		
	    PackageManager pm = m_context.getPackageManager();  
	    //做一个隐式的意图
	    Intent intent = new Intent(Intent.ACTION_MAIN,null);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    //通过隐式的意图去匹配相应的信息
        List<ResolveInfo> infos = pm.queryIntentActivities(intent,0);
        //计算页数
        int PageCount = (int)Math.ceil(infos.size()/PageSize); 
        /**为GridView添加适配器 */
	final GridView appPage = new GridView(m_context);
	AppAdapter madapter = new AppAdapter(m_context,infos,0,1,99999);
	// The caller's IAppAdapter goes straight to the adapter; the popup itself never calls it.
	madapter.setInterface(minterface);
        appPage.setAdapter(madapter);
        appPage.setOnItemClickListener(mlistener);
        appPage.setNumColumns(PageSize);
        appPage.setFocusable(true);
        appPage.setSelector(R.drawable.app_selector);
        grid_layout.addView(appPage);
        //上下键按页滚动
        grid_layout.setOnKeyListener(new View.OnKeyListener() {	
		    public boolean onKey(View v,int keyCode,KeyEvent event) {
			boolean ret = false;
			if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
			    ret = true;
				if(currentPage > 0) {
					currentPage-- ;
					// Each page is one container height: with a 300 px tall container, page 2
					// scrolls to y = 600.
					grid_layout.scrollTo(0, grid_layout.getHeight()*currentPage);
					grid_layout.invalidate();
				}
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
			    ret = true;
				if(currentPage < PageCount) {
					currentPage++ ;
					grid_layout.scrollTo(0, grid_layout.getHeight()*currentPage);
					grid_layout.invalidate();
				}
			}
			return ret;
		    }
	    });	
	
        //设置弹出窗体的View 
        this.setContentView(mMenuView);  
        //设置弹出窗体背景  
        this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_memu_bg));
        //设置弹出窗体动画效果  
        this.setAnimationStyle(android.R.style.Animation_InputMethod);  
        //设置弹出窗体可获得焦点  
        this.setFocusable(true);  
        //点击外部区域可使其消失
        this.setOutsideTouchable(true);  
        }  
    //定义底部弹窗的点击事件监听
        public AdapterView.OnItemClickListener mlistener = new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent,View v,int position,long id)
            {
            	
            	// The item view's tag is the AppAdapter.AppItem holder, and a visible mAppHas
            	// marker is taken to mean the app is already in the collection, so a click on a
            	// marked app deletes it and a click on an unmarked one tries to add it.
            	AppAdapter.AppItem mItem = (AppAdapter.AppItem)v.getTag();
           
                if(mItem.mAppHas.isShown()) {
                	
                	mItem.mAppHas.setVisibility(View.GONE);
                	mIpMenu.deleteItem((ResolveInfo)parent.getAdapter().getItem(position));
                }
                else {
                	boolean ret = mIpMenu.addItem((ResolveInfo)parent.getAdapter().getItem(position));
                	if(ret) {
                	    mItem.mAppHas.setVisibility(View.VISIBLE);
                	}
                	else {
                	    // The marker appears only after addItem reports success; on false the
                	    // marker stays hidden and a short toast shows the noroom string.
                	    Toast.makeText(m_context,m_context.getString(R.string.noroom) , Toast.LENGTH_SHORT).show();
                	}
                }
            }
        };
        /**
         * Must be called before the first item click, because the click listener calls mIpMenu
         * without a null check; Myapps calls it right after construction.
         */
        public void setInterface(IPopupMenu mi) {
            mIpMenu = mi;
        }
}
