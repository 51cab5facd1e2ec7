// Stand-in for the device's download provider (authority "downloads"), which Robolectric lacks.
// It keeps download rows in an in-memory SQLite table, answers DownloadManager's queries with the
// column names DownloadManager asks for, and notifies observers of every change.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class DownloadProvider extends ContentProvider {
    public static final String AUTHORITY = "downloads";
    public static final Uri ALL_DOWNLOADS = Uri.parse("content://downloads/all_downloads");

    private static final Map<String, String> COLUMNS = new HashMap<>();

    static {
        for (String column : new String[] {"_id", "mediaprovider_uri", "destination", "title", "description",
                "uri", "status", "hint", "allow_write"}) {
            COLUMNS.put(column, column);
        }
        COLUMNS.put("local_filename", "_data AS local_filename");
        COLUMNS.put("media_type", "mimetype AS media_type");
        COLUMNS.put("total_size", "total_bytes AS total_size");
        COLUMNS.put("last_modified_timestamp", "lastmod AS last_modified_timestamp");
        COLUMNS.put("bytes_so_far", "current_bytes AS bytes_so_far");
        COLUMNS.put("local_uri", "NULL AS local_uri");
        COLUMNS.put("reason", "0 AS reason");
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " mediaprovider_uri TEXT, destination INTEGER DEFAULT 0, title TEXT, description TEXT, uri TEXT,"
                + " status INTEGER DEFAULT 190, hint TEXT, mimetype TEXT, total_bytes INTEGER DEFAULT -1,"
                + " current_bytes INTEGER DEFAULT 0, lastmod INTEGER DEFAULT 0, allow_write INTEGER DEFAULT 0,"
                + " deleted INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("downloads");
        builder.setProjectionMap(COLUMNS);
        // The uri is ignored here and in insert, update and delete, so an item URI such as
        // all_downloads/5 is not narrowed to that row as the platform provider narrows it; only
        // selection filters.
        Cursor cursor = builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ALL_DOWNLOADS);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert("downloads", null, values);
        getContext().getContentResolver().notifyChange(ALL_DOWNLOADS, null);
        return ContentUris.withAppendedId(ALL_DOWNLOADS, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update("downloads", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(ALL_DOWNLOADS, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete("downloads", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(ALL_DOWNLOADS, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, whereas the platform provider gives a download MIME type for its URIs.
        return null;
    }
}
