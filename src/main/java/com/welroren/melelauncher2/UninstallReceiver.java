/*
 * Relays two broadcasts to every registered IUninstallReceiver: a removed package's name goes to
 * remove, and the SdkNew action triggers notifynewsdk.
 */
package com.welroren.melelauncher2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UninstallReceiver extends BroadcastReceiver
{
   public  static Boolean firstAppsManager = true;
   /**
    * The list is static, so it is shared by all receiver instances. Callbacks run in registration
    * order, and one added twice is called twice.
    */
   private static List<IUninstallReceiver> mCallBacks = new ArrayList<IUninstallReceiver>();  
   @Override
   public void onReceive(Context context, Intent intent) 
   {
	  if(intent.getAction().equals("android.intent.action.PACKAGE_REMOVED"))
	    {
	      // strip the "package:" prefix from the data URI
	      String uninstall_pkgname = intent.getDataString().trim().substring(8);  
	      for(IUninstallReceiver mI : mCallBacks)
	      {
	    	   mI.remove(uninstall_pkgname);  
	      }
	    }
	  else if(intent.getAction().equals("com.welroren.melelauncher2.action.SdkNew"))
	  {
		  Log.i("bsssss", "received broadcast com.welroren.melelauncher2.action.SdkNew");
		  for(IUninstallReceiver mI : mCallBacks)
	      {
	    	   mI.notifynewsdk();  
	      }
	  }
   }

   public static void addCallback(IUninstallReceiver mI)
   {
	   mCallBacks.add(mI);
   }
   
   public static void removeCallback(IUninstallReceiver mI)
   {
	   // Removes only the first matching entry, so each addCallback needs its own removeCallback.
	   mCallBacks.remove(mI);
   }
   
   public interface IUninstallReceiver
   {
	   public  void remove(String packagename);
	   public  void notifynewsdk();
   }
}
