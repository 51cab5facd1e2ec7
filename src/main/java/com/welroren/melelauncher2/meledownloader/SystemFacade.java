/*
 * The system services the downloader relies on (the clock, package ownership checks per uid,
 * broadcasts, per-uid network state and thread start) gathered behind one interface that callers
 * use instead of the platform classes.
 */
package com.welroren.melelauncher2.meledownloader;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;

/**
 * The system services the downloader uses, behind one interface.
 */
public interface SystemFacade {
    long currentTimeMillis();

    boolean userOwnsPackage(int uid, String packageName) throws PackageManager.NameNotFoundException;

    void sendBroadcast(Intent intent);

    NetworkInfo getActiveNetworkInfo(int uid);

    void startThread(Thread thread);
}
