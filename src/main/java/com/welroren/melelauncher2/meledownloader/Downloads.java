package com.welroren.melelauncher2.meledownloader;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contains the content URIs for the downloads content provider.
 */
public class Downloads {
    public static final class Impl implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://meledownloads/my_downloads");
        public static final Uri ALL_DOWNLOADS_CONTENT_URI =  Uri.parse("content://meledownloads/all_downloads");

        /**
         * Returns whether the status is an error (i.e. 4xx or 5xx).
         */
        public static boolean isStatusError(int status) {
            // Covers 400 through 599; for example 404 and 500 are errors, while 600 is not.
            return (status >= 400 && status < 600);
        }

        /**
         * Returns whether the download has completed (either with success or
         * error).
         */
        public static boolean isStatusCompleted(int status) {
            // A 2xx success or a 4xx/5xx error counts as finished; 1xx and 3xx values count as
            // still running.
            return (status >= 200 && status < 300) || (status >= 400 && status < 600);
        }

    }
}
