/*
 * Keeps the in-memory shortcut list for one of five app categories, backed by one SQLite table per
 * category in the "my_apps" database. getInstance holds a single shared instance and rebuilds it
 * whenever a different category index is asked for. The constructor reads that category's rows,
 * resolves each package to a launch intent, label and icon, and appends an add-button entry.
 * addShortCut, deleteShortCut and hasShortCut then keep the list and the table in step, and each
 * opens and closes the database itself.
 */
package com.welroren.melelauncher2;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class appsManager 
{    
    /**
     * Single shared instance; getInstance replaces it whenever the requested category differs from
     * the one it was built for.
     */
    static private appsManager m_instance = null;
    
    /**
     * Entries in table id order, with the add button as the final element after construction and
     * after every addShortCut.
     */
    private List<appsInfo>  m_appsInfoList = new ArrayList<appsInfo>();
    
    Context           m_context;
    
    SQLiteDatabase    m_db;
    
    /**
     * Add-button entry, which has no intent and is drawn from a resource id rather than a
     * Drawable.
     */
    appsInfo lastinfo;
    
    /**
     * Category index; 0 to 4 select the music, tv, film, game and education tables in every switch
     * below.
     */
    int appsclass;
    
    private appsManager(Context context,int appsclass)
    {
        m_context = context; 
        this.appsclass=appsclass;
        
        lastinfo = new appsInfo();
        lastinfo.name = context.getString(R.string.shortcut_add);
        // Resolved by name at runtime; getIdentifier yields 0 when no drawable of that name
        // exists.
        lastinfo.displayIconID = context.getResources().getIdentifier("ic_add","drawable",context.getPackageName());
        lastinfo.isaddbutton = true;
        
        // Read once so the whole load sees one value, even though the flag is set to false at the
        // end of this constructor.
        Boolean firstAppsManager = UninstallReceiver.firstAppsManager;
        
        try 
        {
            m_db=context.openOrCreateDatabase("my_apps",Context.MODE_PRIVATE,null);
            Cursor c = null;

            // Each case creates its table if missing and then reads all rows ordered by id, so
            // display order is insertion order.
            switch(appsclass){
                case 0:
                    m_db.execSQL("CREATE TABLE IF NOT EXISTS music_apps (id INTEGER PRIMARY KEY AUTOINCREMENT, appname VARCHAR, packagename VARCHAR)");
                    c = m_db.query("music_apps",null, null, null, null, null, "id");
                    break;
                case 1:
                    m_db.execSQL("CREATE TABLE IF NOT EXISTS tv_apps (id INTEGER PRIMARY KEY AUTOINCREMENT, appname VARCHAR, packagename VARCHAR)");
                    c = m_db.query("tv_apps",null, null, null, null, null, "id");
                    break;
                case 2:
                    m_db.execSQL("CREATE TABLE IF NOT EXISTS film_apps (id INTEGER PRIMARY KEY AUTOINCREMENT, appname VARCHAR, packagename VARCHAR)");
                    c = m_db.query("film_apps",null, null, null, null, null, "id");
                    break;
                case 3:
                    m_db.execSQL("CREATE TABLE IF NOT EXISTS game_apps (id INTEGER PRIMARY KEY AUTOINCREMENT, appname VARCHAR, packagename VARCHAR)");
                    c = m_db.query("game_apps",null, null, null, null, null, "id");
                    break;
                case 4:
                    m_db.execSQL("CREATE TABLE IF NOT EXISTS education_apps (id INTEGER PRIMARY KEY AUTOINCREMENT, appname VARCHAR, packagename VARCHAR)");
                    c = m_db.query("education_apps",null, null, null, null, null, "id");
                    break;
            }
            PackageManager packageManager = context.getPackageManager();
            
            while(c.moveToNext())
            {
                @SuppressWarnings("unused")
                String name =  c.getString(c.getColumnIndex("appname"));
                String packagename =  c.getString(c.getColumnIndex("packagename"));
                
                appsInfo info = new appsInfo();
                
                try
                {
                    // A package that is not installed or has no launcher activity either resolves
                    // to an empty list or makes one of these calls throw; both paths handle the
                    // row the same way.
                    Intent intent = packageManager.getLaunchIntentForPackage(packagename);
     
                    info.m_appIntent = intent;
         
                    List<ResolveInfo> appInfo = packageManager.queryIntentActivities(info.m_appIntent, 0);
                  
                    if(appInfo.size() == 0)
                    {
                    	// Rows for unresolvable packages are purged from all five tables only once
                    	// the flag is false. While it is still true the row is merely skipped, so
                    	// it stays stored and reappears if the package resolves on a later load.
                    	if(firstAppsManager==false){//判断是否为第一次启动(第二次启动时才清除数据库)
                    		m_db.delete("music_apps","packagename = ?",new String[]{packagename});
                            m_db.delete("tv_apps","packagename = ?",new String[]{packagename});
                            m_db.delete("film_apps","packagename = ?",new String[]{packagename});
                            m_db.delete("game_apps","packagename = ?",new String[]{packagename});
                            m_db.delete("education_apps","packagename = ?",new String[]{packagename});
                    	}
                        continue;
                    }
                 
                    // The first matching activity's label becomes the display name, which
                    // hasShortCut later compares against.
                    info.name = appInfo.get(0).loadLabel(packageManager).toString();
                }
                catch(Exception e)
                {	
					if(firstAppsManager==false){//判断是否为第一次启动(第二次启动时才清除数据库)
                		m_db.delete("music_apps","packagename = ?",new String[]{packagename});
                        m_db.delete("tv_apps","packagename = ?",new String[]{packagename});
                        m_db.delete("film_apps","packagename = ?",new String[]{packagename});
                        m_db.delete("game_apps","packagename = ?",new String[]{packagename});
                        m_db.delete("education_apps","packagename = ?",new String[]{packagename});
                	}
                    continue;
                }
                
                try 
                {
            	    // A missing icon only logs; the entry is still added, with a null drawable.
            	    PackageInfo pi = packageManager.getPackageInfo(packagename, 0);
            	    info.drawable = pi.applicationInfo.loadIcon(packageManager);
            	} 
                catch (PackageManager.NameNotFoundException e) 
                {
            	    e.printStackTrace();
            	}

                m_appsInfoList.add(info);
            }
		     
            // Appended after all apps; addShortCut relies on the last element being this entry.
            m_appsInfoList.add(lastinfo);
		    
            c.close();

            // The handle is closed after loading, which is why every later method reopens the
            // database.
            m_db.close();
            // Later builds drop stored shortcuts whose app is gone.
            UninstallReceiver.firstAppsManager = false;
		    
        } 
        catch (Resources.NotFoundException e)
        {
            Log.v("appsManager", e.toString());
        }
			
    }
    
    public static appsManager getInstance(Context context,int appsclass)
    {
        // Example: getInstance(ctx, 2) twice returns the same object, ignoring the second context;
        // a following getInstance(ctx, 3) reloads from the database and drops the category-2
        // instance.
        if (m_instance == null || m_instance.getAppsClass()!=appsclass)
            m_instance = new appsManager(context,appsclass);
        return m_instance;
    }
    
    public int getAppsCount()
    {
        return m_appsInfoList.size();
    }

    /**
     * Valid indexes run from 0 to getAppsCount() - 1, and the highest is normally the add button.
     */
    public appsInfo getAppsInfo(int index)
    {
        return m_appsInfoList.get(index);
    }

    public int getAppsClass()
    {
        return appsclass;
    }

    /********************************************************
     *appsInfo 包含app的名字，在表格中的显示图标，以及点击该应用程序的时候执行的意图
     *********************************************************/
    public class appsInfo
    {
        public String      name;
        public Intent      m_appIntent;
        /**
         * Set only on the add button; real app entries carry drawable instead.
         */
        public int         displayIconID;
        public Drawable    drawable;
        public boolean     isaddbutton = false;
    }
    
    /************************************************************************
     *Function:	    delete the shortcut as well as the shortcut in database
     *Input:		appinfo
     *Output:		void
     *************************************************************************/
    public void deleteShortCut(ResolveInfo appinfo)
    {
        try
        { 
            m_db = m_context.openOrCreateDatabase("my_apps",Context.MODE_PRIVATE,null);
            
            // The appname column holds the activity class name, not the label, so rows and list
            // entries are matched by class name.
            String appname = appinfo.activityInfo.name;

            // Only the current category's table is touched, unlike the package-name overload.
            switch(appsclass){
                case 0:
                    m_db.delete("music_apps","appname = ?",new String[]{appname});
                    break;
                case 1:
                    m_db.delete("tv_apps","appname = ?",new String[]{appname});
                    break;
                case 2:
                    m_db.delete("film_apps","appname = ?",new String[]{appname});
                    break;
                case 3:
                    m_db.delete("game_apps","appname = ?",new String[]{appname});
                    break;
                case 4:
                    m_db.delete("education_apps","appname = ?",new String[]{appname});
                    break;
            }
     
            // After a removal, j is stepped back so the element that shifted into slot j is
            // checked too. For example, removing index 2 of five moves the old index 3 into 2, and
            // it is the next one examined.
            for(int j = 0;j < m_appsInfoList.size();j ++)
            {
                appsInfo i = m_appsInfoList.get(j);
            
                // The add button has no intent.
                if(!i.isaddbutton && i.m_appIntent.getComponent().getClassName().equals(appname))
                {
                    m_appsInfoList.remove(j);
                    j--;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on success and failure, so the handle is closed however the method leaves.
            m_db.close();
        }
    }
    
   /************************************************************************
    *Function:	    delete the shortcut as well as the shortcut in database
    *Input:		    packagename
    *Output:		void
    *************************************************************************/    
    public void deleteShortCut(String packagename)
    {
        try
        {
            m_db = m_context.openOrCreateDatabase("my_apps",Context.MODE_PRIVATE,null);

            // Removes the package from every category table, although the list below only holds
            // the current category.
            m_db.delete("music_apps","packagename = ?",new String[]{packagename});
            m_db.delete("tv_apps","packagename = ?",new String[]{packagename});
            m_db.delete("film_apps","packagename = ?",new String[]{packagename});
            m_db.delete("game_apps","packagename = ?",new String[]{packagename});
            m_db.delete("education_apps","packagename = ?",new String[]{packagename});

            // Matches on the component's package, so every activity of that package is dropped
            // from the list; the same step-back on j keeps adjacent matches from being skipped.
            for(int j = 0;j < m_appsInfoList.size();j ++)
            {
                appsInfo i = m_appsInfoList.get(j);
            
                // The add button has no intent.
                if(!i.isaddbutton && i.m_appIntent.getComponent().getPackageName().equals(packagename))
                {
                    m_appsInfoList.remove(j);
                    j--;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            m_db.close();
        }
    }
    
    /************************************************************************
     *Function:	    check out whether this shortcut exists
     *Input:		    ResolveInfo
     *Output:		boolean
     *************************************************************************/  
    public boolean hasShortCut(ResolveInfo appinfo)
    {
        PackageManager packageManager = m_context.getPackageManager();
        
        // Matches by label against each entry's name, so an app counts as present if any entry
        // shares its label; the label is reloaded on every iteration.
        for(appsInfo i : m_appsInfoList)
        {
            String appname = appinfo.loadLabel(packageManager).toString();
            if(appname.equals(i.name))
                return true;
        }
        
        return false;
    }

    /************************************************************************
     *Function:	    add the shortcut as well as the shortcut in database
     *Input:		appinfo
     *Output:		boolean
     *************************************************************************/      
    public boolean addShortCut(ResolveInfo appinfo)
    {
        // Takes the add button off the end so the new entry can go before it and the add button
        // can be re-added last.
        m_appsInfoList.remove(m_appsInfoList.size()-1);
        
        appsInfo info = new appsInfo();
        
        PackageManager packageManager = m_context.getPackageManager();
         
        info.name = appinfo.loadLabel(packageManager).toString();
         
        Intent intent = new Intent();
        // Builds an explicit component intent from package and activity, rather than the package
        // launch intent used when loading.
        intent.setClassName(appinfo.activityInfo.applicationInfo.packageName, appinfo.activityInfo.name);
    
        info.m_appIntent = intent;

        info.drawable = appinfo.loadIcon(packageManager);
    
        m_appsInfoList.add(info);
        m_appsInfoList.add(lastinfo);

        m_db = m_context.openOrCreateDatabase("my_apps",Context.MODE_PRIVATE,null);
        
        ContentValues cv = new ContentValues();
        // Stores the activity class name under appname, which is what the ResolveInfo overload of
        // deleteShortCut matches on.
        cv.put("appname", appinfo.activityInfo.name);
        cv.put("packagename", appinfo.activityInfo.applicationInfo.packageName);

        // No duplicate check is made and the method always returns true; hasShortCut is the
        // separate test for an existing entry.
        switch(appsclass){
            case 0:
                m_db.insert("music_apps",null,cv);
                break;
            case 1:
                m_db.insert("tv_apps",null,cv);
                break;
            case 2:
                m_db.insert("film_apps",null,cv);
                break;
            case 3:
                m_db.insert("game_apps",null,cv);
                break;
            case 4:
                m_db.insert("education_apps",null,cv);
                break;
        }
        m_db.close();
        return true;
    }
}
