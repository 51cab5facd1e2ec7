package com.welroren.melelauncher2;

/**
 * Holds IMD5, the callback type LauncherActivity keeps in mIMD5.
 */
public class MD5 {
    public interface IMD5 {
    }
}
