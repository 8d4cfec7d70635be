/*
 * Splash screen activity that runs startup work and waits to be dismissed. onCreate shows the
 * version and expiry text, starts a StartupThread and schedules pollTask every 100 ms on a daemon
 * Timer. A touch, the back key or a portrait/landscape change clears splashActive, and the back
 * key also sets backPressed. Two static helpers handle the monthly champion: updateChampionFlag
 * fetches its name and location into the "PrefFile" preferences at most once a day.
 * loadChampionFlag reads them back and posts the name (what 3) and a flag bitmap (what 2) to
 * messageHandler, downloading and caching the flag when it is missing.
 */
package net.syribex.android.skydog.free;

import app.display.DisplayUtils;

import app.chat.ChatLog;
import app.chat.GameApplication;
import app.chat.GameMessageHandler;
import app.chat.StartupThread;

import task.SplashTimerTask;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;

public class SplashScreen extends Activity {
	/**
	 * Set in onCreate just before the timer is scheduled.
	 */
	public long startTime;
	public Timer timer;
	/**
	 * Starts true and is only ever cleared here, never set back.
	 */
	public boolean splashActive = true;
	public boolean backPressed = false;
	
	/**
	 * Built with this activity and scheduled on timer every 100 ms from onCreate.
	 */
	public final SplashTimerTask pollTask = new SplashTimerTask(this);
	public final GameMessageHandler messageHandler = new GameMessageHandler(this);	

	/**
	 * Runs only when GameApplication.networkAccessFlag is set and an active network is connected;
	 * it makes blocking network calls on the calling thread.
	 */
	public static void updateChampionFlag(SplashScreen activity) {
		// if network enabled, check if new monthly top champion available
		if (GameApplication.networkAccessFlag) {
			boolean connected = false;
			NetworkInfo info = ((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when there is no active network, so null counts as
			// offline.
			if (info != null && info.isConnected())
				connected = true;
			
			if (connected) {
				try {
					SharedPreferences prefs = activity.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
					// The default of 0 makes the first run always pass the one-day check.
					long lastUpdate = prefs.getLong("skydogTopLastUpdate", 0);
					long timeNow = System.currentTimeMillis();
					// query at most once a day
					if (timeNow - lastUpdate >= 86400000L) {
						URL url = new URL("https://servlet.gamesite.example/servlet/DataExporter?dataclass=skydog_monthly_top");
						HttpURLConnection connection = (HttpURLConnection)url.openConnection();
						connection.setConnectTimeout(5000);
				        connection.setReadTimeout(5000);
						connection.connect();
	
						InputStream response = (InputStream)connection.getContent();
						
						BufferedReader reader = new BufferedReader(new InputStreamReader(response));
						try {
							String line;
			
							while ((line = reader.readLine()) != null) {
								// Lines without the separator are skipped.
								if (!line.contains("@_@"))
									continue;
								String[] resp = line.split("@_@");
								
								// user name and location
								if (resp.length == 2) {
									String user = resp[0];
									SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("PrefFile", Context.MODE_PRIVATE).edit();
									editor.putString("skydogTopUser", user);
									editor.commit();
		
									String loc = resp[1];
									editor = activity.getApplicationContext().getSharedPreferences("PrefFile", Context.MODE_PRIVATE).edit();
									editor.putString("skydogTopLoc", loc);
									editor.commit();
									
									long updateTime = System.currentTimeMillis();
									editor = activity.getApplicationContext().getSharedPreferences("PrefFile", Context.MODE_PRIVATE).edit();
									editor.putLong("skydogTopLastUpdate", updateTime);
									editor.commit();
			
									break;
								}
							}
						} catch (Exception e) {
							// do nothing  
						}						
						response.close();
						connection.disconnect();
					}
				} catch (Exception e) {
					Log.e("updateChampionFlag()", e.toString());
				}
			}
		}
	}
	
	/**
	 * Always posts the user name, falling back to "????". A flag image is sent only when a
	 * location is stored and a bitmap could be decoded.
	 */
	public static void loadChampionFlag(SplashScreen activity) {
		SharedPreferences prefs = activity.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
		// "--" marks no stored location, and then no flag is attempted.
		String loc = prefs.getString("skydogTopLoc", "--");
		
		Message msg = new Message();
		msg.what = 3; // set user name
		String user = prefs.getString("skydogTopUser", "????");
		msg.obj = user;
		activity.messageHandler.sendMessage(msg);
		
		if (!loc.equals("--")) {					
			String extStoragePath = "/Android/data/" + activity.getPackageName() + "/files/";
			
			// Rejects a location whose "<loc>.png" would resolve outside the app's files folder,
			// for example one containing "../".
			if (!isInsideFolder(Environment.getExternalStorageDirectory() + extStoragePath, loc + ".png"))
				return;
	        
	        boolean externalStorageWriteable = false;
	        String state = Environment.getExternalStorageState();

	        if (Environment.MEDIA_MOUNTED.equals(state)) {
	            // We can read and write the media
	            externalStorageWriteable = true;
	        }

	        if (externalStorageWriteable) {
		        boolean flagFileExists = false;

		        String flgFile = loc + ".png";
		        String flagPath = Environment.getExternalStorageDirectory() + extStoragePath;
	        
		        if (Environment.MEDIA_MOUNTED.equals(state)) {
		        	try {
		        		File f = new File(flagPath, flgFile);
		        		flagFileExists = f.exists();
		        	} catch (Exception e) {
		        		// not there or can't open - treat as missing
		        	}
		        }
	        
		        // The method returns after this branch whether or not the download worked, so the
		        // cached-file load below is not tried. If decoding yields null, no image message
		        // is sent.
		        if (!flagFileExists && GameApplication.networkAccessFlag) {
		        	// flag file not found - try internet and store to external storage for next start up
		    		Bitmap flag = null;
		
		    		String tileURL = "https://www.gamesite.example/game/graphics/flag/" + loc.toLowerCase() + ".gif";
		    		
		    		URL url = null;
		    		try {
		    			url = new URL(tileURL);
		    		} catch (MalformedURLException e) {
		    			// ignore
		    		}
		    		if (url != null) {
			    		try {
			    			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			    			connection.setConnectTimeout(50000);
			    			connection.setReadTimeout(50000);
			    			connection.setDoInput(true);
			    			
			    			connection.connect();
			    			InputStream input = connection.getInputStream();
			    			flag = BitmapFactory.decodeStream(input);
			    			input.close();
			    			connection.disconnect();
			    		} catch (Exception  e) {
			    			e.printStackTrace();
			    		}
		    		}
			    		
		    		if (flag != null) {
		    			String savedFile = loc + ".png";
		    			
			    		try {
			    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    			Bitmap.CompressFormat cf = Bitmap.CompressFormat.PNG;
			    			// PNG is lossless, so Bitmap.compress ignores the quality value 0.
			    			flag.compress(cf, 0, baos);
			    			byte[] flgByteArray = baos.toByteArray();
			    			DisplayUtils.saveFile(extStoragePath, savedFile, flgByteArray);
			    		} catch (Exception e) {
			    			// ignore
			    		}
			    		
			    		// Sent even if saving the file failed, so the flag still shows this time.
			    		Message msg2 = new Message();
						msg2.what = 2; // set image
						
						msg2.obj = flag;
  
						activity.messageHandler.sendMessage(msg2);
		    		}
		    		return;
		        }
	        }
        		
	        // load the cached flag file
			try {
    			byte[] byteArray = DisplayUtils.loadFile(extStoragePath, loc + ".png");
				Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
				
        		Message msg2 = new Message();
				msg2.what = 2; // set image
				
				msg2.obj = bitmap;

				activity.messageHandler.sendMessage(msg2);
			} catch (Exception e) {
				// no cached flag
			}
		}
	}
	
	/**
	 * Compares canonical paths and appends the separator, so a sibling folder that merely shares
	 * the prefix does not match. Returns false if either path cannot be resolved.
	 */
	private static boolean isInsideFolder(String folder, String name) {
		try {
			File base = new File(folder).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newconfig) {
		super.onConfigurationChanged(newconfig);
		
		// Rotating the device dismisses the splash.
		if (newconfig.orientation == Configuration.ORIENTATION_PORTRAIT ||
			newconfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			splashActive = false;
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView version = (TextView)findViewById(R.id.splashVersion);
        version.setText("Version: " + ChatLog.versionName);

		TextView exp = (TextView)findViewById(R.id.splashExpiry);
		String key = GameApplication.appKey;
		// The middle field is parsed and increased by one for display. If parsing fails, month
		// stays 1.
		String[] parts = "47,6,1".split(",");
    	int month = 1;
    	try {
    		month = Integer.parseInt(parts[1]) + 1;
    	} catch (Exception e) {
    		// don't bother
    	}
		exp.setText("Expiry Date: 20" + parts[0] + "-" + month + "-" + parts[2]);
			
        // load misc. resources via a thread
        StartupThread startup = new StartupThread(this, 1);
        startup.start();

		// start polling for close    	
    	timer = new Timer(true);
    	startTime = System.currentTimeMillis();
    	
    	timer.schedule(pollTask, 0, 100);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed = true;
			splashActive = false;
			// Returning true consumes the key, so the default back handling does not finish the
			// activity here.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	splashActive = false;
        }
        // Every touch is reported as handled, but only ACTION_DOWN ends the splash.
        return true;
    }
}
