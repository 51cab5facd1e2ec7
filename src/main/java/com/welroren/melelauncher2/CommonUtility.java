/*
 * Frees memory by running root shell commands and force-stopping the packages of running
 * processes, sparing those whose process name contains an entry of a fixed list. The static shell
 * runner and stream copy helper need no instance.
 */
package com.welroren.melelauncher2;

import android.app.ActivityManager;
import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

class CommonUtility {
	private final String[] mWhiteListArray = new String[] {
		"com.hycstv.android",
		"com.yunos",
		"com.aliyun",
		"com.netlive",
		"com.skype",
		"com.welroren",
		"com.google",
		"cn.yunzhisheng",
		"com.android",
		"com.softwinner",
		"com.svox",
		"android.process", 
		"cn.mele.control.simutouch"
	};
	
	private Context mContext;
	public ActivityManager mAM;

    public CommonUtility(Context ctx) {
    	mContext = ctx;
    	mAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }
    
    public boolean isWhiteList(String name) {
    	boolean ret = false;
    	
    	int listLen = mWhiteListArray.length;
    	for (int i = 0; i < listLen; i++) {
    		// Entries match anywhere in the name, not only as a prefix: "com.android.systemui"
    		// contains "com.android", so the loop stops there with true.
    		if (name.contains(mWhiteListArray[i])){
    			ret = true;
    			break;
    		}
    	}
    	
    	return ret;
    }
    
	public void cleanMemory() {
		// sync runs first so pending writes reach storage before the caches are dropped; each
		// command starts its own su process.
		execCmd("sync");
		execCmd("echo 3 > /proc/sys/vm/drop_caches");
		
		List<ActivityManager.RunningAppProcessInfo> list = mAM.getRunningAppProcesses();
		if(list != null){
			for (int i = 0; i < list.size(); i++) {
				ActivityManager.RunningAppProcessInfo apinfo = list.get(i);

				String[] pkgList = apinfo.pkgList;

				// Processes with importance up to 170 are left running; above it, every package in
				// the process's list is stopped, though the list is checked against the process
				// name only.
				if (apinfo.importance > 170){
					if (isWhiteList(apinfo.processName)) {
						continue;
					}

					for (int j = 0; j < pkgList.length; j++) {
						mAM.forceStopPackage(pkgList[j]);
					}
				}
			}
		}
	}
	
	public ActivityManager getActivityManager() {
		if(mAM == null) mAM = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        return mAM;
    }

	/**
	 * Copies in to out until the end of in, as one read may return only part of a stream.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
	}

	public static void execCmd(String command) {
		DataOutputStream outputStream = null;
		DataInputStream in = null;
		try {
			// The command and an exit line go to the su shell's input, then waitFor blocks until
			// the shell ends; its exit status and output are not read, and errors are only
			// printed.
			Process process = Runtime.getRuntime().exec("su");
			outputStream = new DataOutputStream(process.getOutputStream());
			outputStream.writeBytes(command + "\n");
			outputStream.flush();
			outputStream.writeBytes("exit\n");
			outputStream.flush();
			process.waitFor();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}
}
