/*
 * Keeps an in-memory list of shortcut menu entries, backed by the private SQLite table
 * "shortcut_apps", with an "add" button entry at the end. The singleton constructor creates the
 * table and seeds two rows on first run, tracked by a SharedPreferences flag. It then loads every
 * row in id order and resolves each one's launch intent, label and icon through PackageManager.
 * Rows whose package has no launchable activity are deleted. Add and delete methods reopen the
 * database on each call, change both the table and the list, and close it again. addShortCut
 * relies on the add entry being last.
 */
package com.welroren.melelauncher2;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainmenuManager {

    /**
     * One menu cell. The add entry sets isaddbutton, name and displayIconID but leaves m_appIntent
     * and drawable null.
     */
    public class MenuInfo {
        public String name;
        public Drawable drawable;
        public int displayIconID;
        public Intent m_appIntent;
        public boolean isaddbutton = false;
    }

    SharedPreferences first_sp;

    private MainmenuManager(Context context) {
        m_context = context;
        try {

        	m_db = context.openOrCreateDatabase("shortcut_apps",Context.MODE_PRIVATE,null);
        	first_sp = context.getSharedPreferences("firsttime", Context.MODE_PRIVATE);

        	lastinfo = new MenuInfo();
        	lastinfo.isaddbutton = true;
        	lastinfo.name = m_context.getString(R.string.shortcut_add);
        	lastinfo.displayIconID = m_context.getResources().getIdentifier("ic_add", "drawable", m_context.getPackageName());

			String sqlinit = "CREATE TABLE IF NOT EXISTS shortcut_apps (id INTEGER PRIMARY KEY AUTOINCREMENT, appname VARCHAR, packagename VARCHAR)";
        	m_db.execSQL(sqlinit);

        	// The flag is committed before the seed rows are inserted, so seeding runs at most
        	// once for this preference store.
        	if(!first_sp.contains("firstMenu")){
        		SharedPreferences.Editor e = first_sp.edit();
        		e.putInt("firstMenu", 1);
        		e.commit();
        		//init store
        		ContentValues cv = new ContentValues();
        		cv.put("appname", "com.softwinner.MeleFileManager.MainUI");
        		cv.put("packagename", "com.softwinner.MeleFileManager");
        		m_db.insert("shortcut_apps", null, cv);

        		ContentValues cv1 = new ContentValues();
        		cv1.put("appname", "com.welroren.settings.MeleSettings");
                cv1.put("packagename", "com.welroren.settings");
        		m_db.insert("shortcut_apps", null, cv1);
        	}

        	PackageManager packageManager = context.getPackageManager();

			Cursor cursor = m_db.query("shortcut_apps", null, null, null, null, null, "id");

			while(cursor.moveToNext()){
				String appname = cursor.getString(cursor.getColumnIndex("appname"));
				String packagename = cursor.getString(cursor.getColumnIndex("packagename"));
				final MenuInfo info = new MenuInfo();

				PackageInfo pi;
				List<ResolveInfo> appInfo;
				try {
					// The result is discarded and a NameNotFoundException is only printed; the
					// checks below decide whether the row is kept.
					packageManager.getPackageInfo(packagename, 0);
				} catch (PackageManager.NameNotFoundException e2) {
					e2.printStackTrace();
				}
				
				// shortcuts whose app can no longer be launched are dropped from the store
				try {
					// Any exception while resolving the launch intent or label deletes the row,
					// just as an empty activity list does.
					Intent intent = packageManager.getLaunchIntentForPackage(packagename);
					info.m_appIntent =  intent;
					appInfo = packageManager.queryIntentActivities(intent, 0);
					if(appInfo.size()==0){
						m_db.delete("shortcut_apps", "packagename = ?", new String[] { String.valueOf(packagename) });
						continue;
					}
					// The label comes from the first activity that resolves for the launch intent.
					info.name = appInfo.get(0).loadLabel(packageManager).toString();
				}catch (Exception e) {
					m_db.delete("shortcut_apps", "packagename = ?", new String[] { String.valueOf(packagename) });
					continue;
				}
				try {
					pi = packageManager.getPackageInfo(packagename, 0);
					info.drawable = pi.applicationInfo.loadIcon(packageManager);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					// Here the entry is skipped but its row stays in the table.
					continue;
				}
				Log.v("MainmenuManager", "array=" + info.displayIconID);
				m_menuInfoList.add(info);
			}
			cursor.close();


			// The add entry is appended after all loaded shortcuts, so it is always the last
			// element after construction.
			m_menuInfoList.add(lastinfo);
			// The handle is closed here; every later method reopens m_db before using it.
			m_db.close();
        } catch (android.content.res.Resources.NotFoundException e) {
            Log.v("MainmenuManager",e.toString());
        }
    }

    private static MainmenuManager m_instance = null;

    /**
     * Only the context from the first call is kept; contexts passed to later calls are ignored.
     */
    public static MainmenuManager getInstance(Context context) {
        if (m_instance == null) {
            m_instance = new MainmenuManager(context);
        }

        return m_instance;
    }

    public int getMenuCount() {
        return m_menuInfoList.size();

    }

    public MenuInfo getMenuInfo(int index) {
        return m_menuInfoList.get(index);
    }

    private List<MenuInfo> m_menuInfoList = new ArrayList<MenuInfo>();
    Context m_context;
    SQLiteDatabase m_db;
    MenuInfo lastinfo;



    /**
     * Deletes rows whose appname equals the activity class name, then drops list entries whose
     * intent component has that class name. After a removal at j, the next element shifts into
     * slot j, and j-- makes the loop visit it. For example, in a list of 5, removing index 2 moves
     * index 3 to 2, and j goes back to 2. The add entry is skipped because it has no intent.
     */
    public void deleteShortCut(ResolveInfo appinfo){
    	try {
			m_db = m_context.openOrCreateDatabase("shortcut_apps",Context.MODE_PRIVATE,null);
			String appname = appinfo.activityInfo.name;
			m_db.delete("shortcut_apps", "appname = ?", new String[] { appname });
			for(int j = 0;j<m_menuInfoList.size();j++){
		        MenuInfo i = m_menuInfoList.get(j);
		        if(!i.isaddbutton){
			        ComponentName cn = i.m_appIntent.getComponent();
			        String className = cn.getClassName();

		        	if(className.equals(appname)){
		        		m_menuInfoList.remove(j);
		        		j--;
		        	}
		        }
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
		    m_db.close();
		}
    }
    /**
     * Same as the overload above, but matches table rows and list entries by package name, so
     * every shortcut of that package is removed.
     */
    public void deleteShortCut(String packagename){
    	try {
			m_db = m_context.openOrCreateDatabase("shortcut_apps",Context.MODE_PRIVATE,null);
			m_db.delete("shortcut_apps", "packagename = ?", new String[] { packagename });
			for(int j = 0;j<m_menuInfoList.size();j++){
		        MenuInfo i = m_menuInfoList.get(j);
		        if(!i.isaddbutton){
			        ComponentName cn = i.m_appIntent.getComponent();
			        String pkgName = cn.getPackageName();

		        	if(pkgName.equals(packagename)){
		        		m_menuInfoList.remove(j);
		        		j--;
		        	}
		        }
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
		    m_db.close();
		}
    }
    /**
     * Matches by display label, not by component, so a different app with the same label also
     * counts as present. The add entry is compared too, by its string resource name.
     */
    public boolean hasShortCut(ResolveInfo appinfo){
    	boolean hasIt = false;
		MenuInfo i;
		PackageManager packageManager = m_context.getPackageManager();

		String appname;
		for(Iterator<MenuInfo> it = m_menuInfoList.iterator(); it.hasNext(); ){
			i = it.next();
			appname = appinfo.loadLabel(packageManager).toString();
			if (appname.equals(i.name)) {
				hasIt = true;
				break;
			}
		}
		return hasIt;
    }
    /**
     * Assumes the last element is the add entry: it is removed, the new shortcut is appended, and
     * the add entry goes back last. The count limit is not checked here. The intent names the
     * package and activity class directly, unlike the launch intents loaded at startup. Always
     * returns true.
     */
    public boolean addShortCut(ResolveInfo appinfo){
		m_menuInfoList.remove(m_menuInfoList.size()-1);
    	final MenuInfo info = new MenuInfo();

		PackageManager packageManager = m_context.getPackageManager();

		//add name

		info.name = appinfo.loadLabel(packageManager).toString();

		Intent intent = new Intent();
		intent.setClassName(appinfo.activityInfo.applicationInfo.packageName, appinfo.activityInfo.name);
		info.m_appIntent = intent;
		info.drawable = appinfo.loadIcon(packageManager);
		m_menuInfoList.add(info);
		m_menuInfoList.add(lastinfo);

		m_db = m_context.openOrCreateDatabase("shortcut_apps",Context.MODE_PRIVATE,null);
        ContentValues cv = new ContentValues();
        cv.put("appname", appinfo.activityInfo.name);
        cv.put("packagename", appinfo.activityInfo.applicationInfo.packageName);
        m_db.insert("shortcut_apps", null, cv);
		m_db.close();
		return true;
    }
}
