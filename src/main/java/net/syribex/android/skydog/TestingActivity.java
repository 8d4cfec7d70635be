/*
 * Shows a full-screen GameSurfaceView and passes the activity's pause and resume on to it.
 */
package net.syribex.android.skydog;

import app.chat.GameSurfaceView;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;

public class TestingActivity extends Activity {

    /**
     * Null until onCreate assigns it, which is why onPause and onResume check it first.
     */
    public GameSurfaceView glView;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Query the OpenGL ES version supported by the device.
        final ActivityManager activityManager =
            (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo =
            activityManager.getDeviceConfigurationInfo();
        final int reqGlEsVersion = configurationInfo.reqGlEsVersion;

        
        // The view is built in code rather than taken from a layout, and it becomes the whole
        // content.
        glView = new GameSurfaceView(this);
        setContentView(glView);
        
    }
    
    @Override
    public final void onPause() {
      super.onPause();
      if (glView != null) {
        glView.onPause();
      }
    }
    
    @Override
    public final void onResume() {
      super.onResume();
      if (glView != null) {
        glView.onResume();
      }
    }
    
}
