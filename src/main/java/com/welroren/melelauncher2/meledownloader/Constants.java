package com.welroren.melelauncher2.meledownloader;

import android.os.Environment;

/**
 * This class contains the constants for this package.
 */
public class Constants {

    /**
     * Default download subdirectory.
     */
    public static final String DEFAULT_DL_SUBDIR = "/" + Environment.DIRECTORY_DOWNLOADS;
}
