package com.welroren.melelauncher2.meledownloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * This is the system facade that will be used to do the "real" work
 * in the downloader.
 */
public class RealSystemFacade implements SystemFacade {

    private Context mContext;

    public RealSystemFacade(Context context) {
        mContext = context;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Throws NameNotFoundException if the package is not installed instead of returning false.
     */
    public boolean userOwnsPackage(int uid, String packageName) throws PackageManager.NameNotFoundException {
        return mContext.getPackageManager().getApplicationInfo(packageName, 0).uid == uid;
    }

    public void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    /**
     * Returns the active network info for the given uid, or null if none is available
     */
    public NetworkInfo getActiveNetworkInfo(int uid) {
        // Returns null either when no connectivity service exists or when the uid has no active
        // network, so callers must check for null.
        ConnectivityManager connectivity =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            Log.w("MeleDownloader", "couldn't get connectivity manager");
            return null;
        }

        NetworkInfo activeInfo = connectivity.getActiveNetworkInfoForUid(uid);
        if (activeInfo == null) {
            Log.v("MeleDownloader", "network is not available");
            return null;
        }
        return activeInfo;
    }

    /**
     * Starts the given thread
     */
    public void startThread(Thread thread) {
        // Starts the thread right away, so run() begins on the new thread.
        thread.start();
    }
}
