/*
 * Runs the solo game screen. onCreate registers the activity with the application, takes the
 * current game as a SoloGame, and places the netgame layout inside a frame container, inflating it
 * when viewCache holds no view for that layout id. The playing view found in that layout is
 * focused and tied to this activity. Back opens a new quit confirmation each time, and the options
 * menu offers only a status dialog.
 */
package net.syribex.android.skydog;

import app.chat.GameActivity;
import app.chat.GameApplication;
import app.chat.MainDialogListener;
import app.chat.SoloGame;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import java.util.HashMap;

public class SoloGameActivity extends GameActivity 
		implements View.OnClickListener {
	
	public FrameLayout container = null;
	/**
	 * Maps a layout resource id to its inflated view; it is cleared and nulled in onDestroy.
	 */
	public HashMap viewCache = new HashMap();
	public SoloGame game;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		app.soloGameActivity = this;
		// Throws ClassCastException if the current game is not a SoloGame.
		game = (SoloGame) app.currentGame;

		if (!GameApplication.optionMenuButtonFlag) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.sologame);

		container = (FrameLayout) findViewById(R.id.container);
		
		// Reuse the cached game view when it has been inflated before.
		container.removeAllViews();
		if (viewCache.containsKey(R.layout.netgame)) {
			container.addView((View) viewCache.get(R.layout.netgame));
		} else {
			LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			container.addView(factory.inflate(R.layout.netgame, null));
			// Child 0 is the view just inflated, because the container was emptied before it was
			// added.
			viewCache.put(R.layout.netgame, container.getChildAt(0));
		}
		// Looked up only after addView, since the game view lives inside the inflated netgame
		// layout.
		gameView = (GamePlayingView) findViewById(R.id.gameview);
		gameView.requestFocus();
		gameView.setActivity(SoloGameActivity.this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sologame_menu, menu);
		return true;
	}
	
	@Override
	public final void onDestroy() {
		// Destroy the view cache.
		viewCache.clear();
		// Dropping the map releases the cached views before the activity is torn down.
		viewCache = null;
		super.onDestroy();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Ask for confirmation before quitting on the Back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Unlike NetGameActivity, this builds a new dialog on every Back press. Yes goes to
			// MainDialogListener with mode 3, and returning true keeps Back from closing the
			// activity directly.
			AlertDialog quitDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Confirm Action")
				.setMessage("This will quit the current game, are you sure?")
				.setPositiveButton("Yes", new MainDialogListener(this, 3))
				.setNegativeButton("No", null)
				.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_sologame_status) {
			showStatusDialog();
		}
		return true;
	}
	
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_item_sologame_status);
		item.setEnabled(true);
		SoloGame player = (SoloGame) app.currentGame;
		return super.onPrepareOptionsMenu(menu);
	}
}
