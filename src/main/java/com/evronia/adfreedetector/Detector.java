package com.evronia.adfreedetector;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.util.List;

public class Detector
{

   // ===========================================================
   // Constants
   // ===========================================================
   private static final String ADFREE_PACKAGE_NAME = "com.bigtincan.android.adfree";
   private static final String ADFREE_MAIN_ACTIVITY = "com.bigtincan.android.adfree.FreeMe";


   // ===========================================================
   // Methods
   // ===========================================================

   /**
    * Checks if the AdFree app is installed on the device.
    *
    * @param context The context that calling the method.
    * @return true if AdFree is installed on the device.
    */
   public static boolean isAdFreeInstalled(Context context)
   {
      PackageManager pm = context.getPackageManager();

      // An explicit component means only this exact package and activity can match, not any app
      // that handles the same intent.
      Intent main = new Intent(Intent.ACTION_MAIN, null);
      main.setClassName(ADFREE_PACKAGE_NAME, ADFREE_MAIN_ACTIVITY);

      // only match the launcher entry of the AdFree main activity
      main.addCategory(Intent.CATEGORY_LAUNCHER);

      // Flags of 0 apply no extra filtering, so the result lists every activity matching the
      // explicit component and launcher category.
      List<ResolveInfo> apps = pm.queryIntentActivities(main, 0);

      // Only exactly one match counts as installed. An empty list gives false.
      return (apps.size() == 1);
   }

   /**
    * Returns if the IP address to google's ad site has been redirected to localhost.
    *
    * @param context The context that the method is being called from.
    * @param host    The hostname to spoof for checking - if null or empty, then it checks google's ad site.
    * @return true if the host IP address has been altered.
    */
   public static boolean isHostAltered(Context context, String host)
   {
      boolean result = false;

      // With no active network, or one that is not connected, no lookup is done and the result
      // stays false.
      ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = connManager.getActiveNetworkInfo();
      boolean isConnected = netInfo != null && netInfo.isConnected();

      try
      {
         // Name lookups only happen while connected, so an offline device is never reported as
         // altered.
         if (isConnected)
         {
            InetAddress inetAddr;
            // A null or empty host falls back to the built-in ad host name.
            if (host != null && host.length() > 0)
            {
               inetAddr = InetAddress.getByName(host);
            }
            else
            {
               inetAddr = InetAddress.getByName("googleads.g.doubleclick.net");
            }
            if (inetAddr.getHostAddress().equals("127.0.0.1"))
               result = true;
         }
      } catch (Exception e)
      {
         // Any failure, such as an unknown host, is printed and the method returns false.
         e.printStackTrace();
      }

      return result;
   }


}
