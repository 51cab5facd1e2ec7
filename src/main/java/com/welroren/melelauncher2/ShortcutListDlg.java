package com.welroren.melelauncher2;

/**
 * Holds Callbacks, through which a chosen app is handed to LauncherActivity as a shortcut.
 */
public class ShortcutListDlg {
    public interface Callbacks {
        void setShortKey(String appName, String packageName);
    }
}
