/*
 * Looks up a drawable name for a package in the read-only SQLite table "my_icons", kept at a fixed
 * path under the app's databases directory. The constructor stores itself in a static field for
 * getInstance and opens the database. If the open fails, recoveryDB deletes the file, copies the
 * bundled raw resource over it and reopens it. getIconName runs the same recovery on a SQLite
 * error and repeats the query once, with no further catch. The database handle is static, so every
 * instance shares it.
 */
package com.welroren.melelauncher2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IconDb {

    Context mContext;
    public static SQLiteDatabase m_db;

    /**
     * Last constructed instance; getInstance returns null until a constructor has run.
     */
    public static IconDb mIconDb;

    public IconDb(Context context) {
        mContext = context;
        mIconDb = this;
        // A file that can't be opened is replaced by the bundled copy.
        if (!opendb()) {
            recoveryDB();
        }
    }

    public static IconDb getInstance() {
        return mIconDb;
    }

    /**
     * Returns false only for SQLiteCantOpenDatabaseException; any other exception from the open
     * goes to the caller.
     */
    public boolean opendb() {
        boolean ret = true;
        try {
             m_db= SQLiteDatabase.openDatabase("/data/data/com.welroren.melelauncher2/databases/my_icon", null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the "iconname" column of the first row whose packagename matches, or null when no
     * row matches.
     */
    public String getIconName(String packagename) {
        String ret = null;
        try {
            Cursor mcursor = m_db.query("my_icons", null, "packagename=?",
                    new String[] { packagename }, null, null, null);
            if (mcursor.getCount() > 0) {
                mcursor.moveToFirst();
                ret = mcursor.getString(mcursor.getColumnIndex("iconname"));
            }
            mcursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            recoveryDB();
            // Retry against the freshly copied file; an exception here leaves getIconName
            // uncaught.
            Cursor mcursor = m_db.query("my_icons", null, "packagename=?",
                    new String[] { packagename }, null, null, null);
            if (mcursor.getCount() > 0) {
                mcursor.moveToFirst();
                ret = mcursor.getString(mcursor.getColumnIndex("iconname"));
            }
            mcursor.close();
        }
        return ret;
    }

    public void closedb() {
        if (m_db != null) {
            m_db.close();
        }
    }

    @SuppressWarnings("resource")
    private void recoveryDB() {
        String databasePath = "/data/data/com.welroren.melelauncher2/databases";
        try {
            File dir = new File(databasePath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File dbf = new File(dir, "my_icon");

            // The damaged file is removed first, so the copy is written into a new empty file.
            if (dbf.exists()) {
                dbf.delete();
                Log.d("jsmith", "delete corrupt icon db!");
            }

            dbf.createNewFile();

            InputStream inputStream = mContext.getApplicationContext()
                    .getResources().openRawResource(R.raw.my_icons);
            FileOutputStream fileOutputStream = new FileOutputStream(dbf);

            CommonUtility.copyStream(inputStream, fileOutputStream);
            inputStream.close();
            fileOutputStream.close();
            // The open handle still reads the deleted file, so the copy is opened anew.
            closedb();
            opendb();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
