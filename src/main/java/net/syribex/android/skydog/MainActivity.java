/*
 * Builds the main menu list, warns when the build's expiry date has passed, and shows the release
 * notes with a license agreement once per installed version. onCreate does all of this in order.
 * It registers itself on the shared GameApplication, fills a SimpleAdapter from icon/title/desc
 * maps and hands row taps to MenuItemClickListener. It then opens up to two dialogs, whose buttons
 * are handled by MainDialogListener and the Eula listeners.
 */
package net.syribex.android.skydog;

import helper.EulaHelper;

import eula.EulaAcceptListener;
import eula.EulaDeclineListener;
import eula.KeyBackListener;

import app.chat.GameApplication;
import app.chat.MainDialogListener;
import app.chat.MenuItemClickListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MainActivity
  extends Activity
{

/**
 * Shared application object; onCreate points its mainActivity field back at this activity.
 */
public GameApplication app;

@Override
public final void onCreate(Bundle savedInstanceState)
{
  super.onCreate(savedInstanceState);
  
  app = (GameApplication)getApplicationContext();
  app.mainActivity = this;

  setContentView(R.layout.main);
  ListView lvItems = (ListView)findViewById(R.id.list);
  
  ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
  
  // The first row is added only under this exact package name, so under any other package the
  // settings row moves from position 1 to position 0 and every later row shifts up by one.
  if (getApplicationContext().getPackageName().equals("net.syribex.android.skydog"))
  {
    Map<String, Object> m = new HashMap<String, Object>();
    m.put ("icon", R.drawable.ic_menu_more);
    m.put ("title", this.getString(R.string.free_mobile_ad_title));
    m.put ("desc", this.getString(R.string.free_mobile_ad_desc));
    items.add(m);
  }

  Map<String, Object> m = new HashMap<String, Object>();
  m.put ("icon", R.drawable.ic_menu_about);
  m.put ("title", this.getString(R.string.system_settings_title));
  m.put ("desc", this.getString(R.string.system_settings_desc));
  items.add(m);
  
  m = new HashMap<String, Object>();
  m.put ("icon", R.drawable.ic_menu_myplaces);
  m.put ("title", this.getString(R.string.private_messages_title));
  m.put ("desc", this.getString(R.string.private_messages_desc));
  items.add(m);
  
  m = new HashMap<String, Object>();
  m.put ("icon", R.drawable.ic_menu_today);
  m.put ("title", this.getString(R.string.music_player_title));
  m.put ("desc", this.getString(R.string.music_player_desc));
  items.add(m);
  
  m = new HashMap<String, Object>();
  m.put ("icon", R.drawable.ic_menu_compass);
  m.put ("title", this.getString(R.string.themes_editor_title));
  m.put ("desc", this.getString(R.string.themes_editor_desc));
  items.add(m);
  
  m = new HashMap<String, Object>();
  m.put ("icon", R.drawable.ic_menu_mapmode);
  m.put ("title", this.getString(R.string.sync_wallpaper_title));
  m.put ("desc", this.getString(R.string.sync_wallpaper_desc));
  items.add(m);
  
  // Keys map by index to view ids in main_row: icon to R.id.image, title to R.id.title, desc to
  // R.id.desc.
  SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.main_row, 
      new String[] {"icon", "title", "desc"}, new int[] {R.id.image, R.id.title, R.id.desc});
 
  lvItems.setAdapter(adapter);
  
  lvItems.setOnItemClickListener(new MenuItemClickListener(this, 0));
  
  Calendar expDate = Calendar.getInstance();
  // expiry date: years after 2000, zero-based month, day
  String[] expiryParts = "47,6,1".split(",");
  try
  {
    // Adds 2000 to the first part and passes the month as Calendar's zero-based value, while the
    // time of day keeps the current clock. If parsing fails the exception is swallowed and expDate
    // keeps the moment it was created, which is no later than now below, so the alert shows as
    // soon as now is a millisecond later.
    expDate.set(Integer.parseInt(expiryParts[0]) + 2000, Integer.parseInt(expiryParts[1]), Integer.parseInt(expiryParts[2]));
  }
  catch(Exception ex){}
  
  Calendar now = Calendar.getInstance();
  if(now.getTimeInMillis() > expDate.getTimeInMillis())
  {
    // Not cancelable, so the alert closes only through its OK button, handled by
    // MainDialogListener with code 0.
    new AlertDialog.Builder(this)
    .setIcon(android.R.drawable.ic_dialog_alert)
    .setTitle(R.string.alert)
    .setMessage("Program version expried, please use an updated version.")
    .setCancelable(false)
    .setPositiveButton("OK", new MainDialogListener(this, 0))
    .show();
  }
  
  EulaHelper eula = new EulaHelper(this);
  eula.title = (this.getString(R.string.app_name));
  
  String notes = null;
  byte[] buffer = null;
  try
  {
    // The asset is sized from available(). A zero length is turned into an exception, so an empty
    // file and a missing one both land in the same catch and leave buffer null and notes null.
    InputStream is = getAssets().open("release_note.txt");
    int length = is.available();
    
    if (length > 0)
    {
      buffer = new byte[length];
      is.read(buffer);
      is.close();
    }
    else throw(new Exception("Asset files is zero length."));
  }
  catch (Exception ex) { ex.printStackTrace(); }
  
  try
  {
    // Bytes are decoded with the platform default charset.
    if (buffer != null) notes = (new String(buffer));
  }
  catch (Exception ex) { ex.printStackTrace(); }
  eula.licenseText = notes;
  
  PackageInfo info = eula.getPackageInfo();
  Activity activity = eula.activity;
  // The stored code is read with default 0, so a fresh install sees the agreement unless the
  // package's versionCode is itself 0.
  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
  // show the agreement once per installed version
  if (info.versionCode != prefs.getInt("eula_", 0))
  {
    String title = eula.title + " v" + info.versionName;
    // Release notes come first, then two blank lines and the fixed license text.
    String message = String.valueOf(eula.licenseText)
        .concat("\n\n== End User License Agreement ==\nCopyright (c) 2010, Example Software\nAll rights reserved.\n\nTHIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS \"AS IS\" AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL THE COPYRIGHT HOLDER OR CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.");
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
    .setTitle(title)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, new EulaAcceptListener(eula, prefs));
    builder.setNegativeButton(android.R.string.cancel, new EulaDeclineListener(eula));
    builder.setOnKeyListener(new KeyBackListener());
    // With setCancelable(false), neither the back key nor a touch outside dismisses the dialog, so
    // the key listener and the OK and Cancel buttons are the only ways out.
    builder.setCancelable(false);
    builder.create().show();
  }
}

}
