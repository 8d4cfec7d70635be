/*
 * Shows a two-row menu list, lobby first and then table, each row with an icon, a title and a
 * description. Taps go to a shared menu click listener built with mode 1.
 */
package net.syribex.android.skydog;

import app.chat.MenuItemClickListener;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class NetGameMenuActivity extends Activity {
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.netgame_menu);
		ListView listView = (ListView) findViewById(R.id.netgame_menu_list);
		
		ArrayList<HashMap<String, Object>> menuItems 
				= new ArrayList<HashMap<String, Object>>();
		
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("icon", R.drawable.lobby_icon);
		item.put("title", getString(R.string.text_menu_lobby_title));
		item.put("desc", getString(R.string.text_menu_lobby_desc));
		menuItems.add(item);
		
		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.table_icon);
		item.put("title", getString(R.string.text_menu_freitag_title));
		item.put("desc", getString(R.string.text_menu_freitag_desc));
		menuItems.add(item);
		
		// The from and to arrays pair by position: icon fills the icon view, title the title view
		// and desc the description view. The keys must therefore match those put in each map.
		SimpleAdapter adapter = new SimpleAdapter(this,
				menuItems, R.layout.netgame_menuitem, 
				new String[] {"icon", "title", "desc"},
				new int[] {R.id.netgame_menuitem_icon, 
						   R.id.netgame_menuitem_title, 
						   R.id.netgame_menuitem_desc});
		listView.setAdapter(adapter);
		// Row positions follow insertion order, so position 0 is the lobby and 1 is the table.
		listView.setOnItemClickListener(new MenuItemClickListener(this, 1));
	}
}
