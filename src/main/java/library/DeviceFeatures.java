/*
 * Reads screen metrics and configuration from an Activity's resources. The constructor takes a
 * one-time snapshot of pixel size, density and size in dp, and labels the screen "low" or "high".
 * The static helpers query density dpi, orientation and the large-screen flag fresh on each call.
 */
package library;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

public class DeviceFeatures {

   public int width;
   public int height;
   public float density;
   public int width_dp;
   public int height_dp;
   public String resolution;

   public DeviceFeatures(Activity activity) {

      this.width = activity.getResources().getDisplayMetrics().widthPixels;
      this.height = activity.getResources().getDisplayMetrics().heightPixels;
      this.density = activity.getResources().getDisplayMetrics().density;
      // dp = px / density, truncated; e.g. 1080 px at density 3.0 gives 360 dp.
      this.width_dp = (int) (width/density);
      this.height_dp = (int) (height/density);
      
      // Judged on raw pixels by which side is longer: "low" if the long side is under 640 or the
      // short side under 360. For example, 720x1280 is high and 480x800 is low. A square screen
      // matches neither branch and is labelled high.
      if( ((height>width) && (height<640 || width<360)) || (width>height) && (width<640 || height<360) )
        resolution = "low";
      else
        resolution = "high";
   }

    public static int resolution(Context context) {

        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static int orientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    public static boolean orientationLandscape(Activity activity) {

        int orientation = activity.getResources().getConfiguration().orientation;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            return true;
        else
            return false;
    }

    public static boolean isTablet(Activity activity) {
        // Keeps only the size bits of screenLayout, so both large and xlarge screens count as
        // tablets.
        int screenSize = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        if(screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            return true;
        else
            return false;
    }
}
