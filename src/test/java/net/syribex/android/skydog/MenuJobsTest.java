/*
 * Runs the Settings, How to play and Rankings rows of the main menu, and the GL test screen, each
 * from a fresh main activity built as a field. SWITCHES and KEYS are parallel arrays: entry i
 * pairs a settings row, its checkbox and its On/Off text with the key the value is stored under in
 * "PrefFile". flipAll checks all of these after every tap. The settings test then resets the
 * GameApplication statics and reruns the application's onCreate, to show that stored values win
 * over the defaults. row clicks a menu row by the "title" entry of its adapter map and returns the
 * intent that was started.
 */
package net.syribex.android.skydog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.chat.CubeRenderer;
import app.chat.GameApplication;
import app.chat.GamePlayer;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** The main menu's Settings, How to play and Rankings rows, and the GL test screen, each run from its start. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	// row, box, value text, preference key of the seven switches
	static final int[][] SWITCHES = {
		{R.id.box_networkaccess, R.id.checkbox_allow_network_access, R.id.text_networkaccess_value},
		{R.id.box_savepassword, R.id.checkbox_save_password, R.id.text_savepassword_value},
		{R.id.box_chat_system_msg, R.id.checkbox_chat_system_msg, R.id.text_chat_system_msg_value},
		{R.id.box_screen_always_on, R.id.checkbox_screen_always_on, R.id.text_screen_always_on_value},
		{R.id.box_sound_on, R.id.checkbox_sound_on, R.id.text_sound_on_value},
		{R.id.box_tile_mark, R.id.checkbox_tile_mark, R.id.text_tile_mark_value},
		{R.id.box_fling, R.id.checkbox_fling_flag, R.id.text_fling_value}};
	/**
	 * Same order as SWITCHES, so one index names the matching entry in both.
	 */
	static final String[] KEYS = {"networkAccessFlag", "savePasswordFlag", "chatSystemMsgFlag",
		"screenAlwaysOnFlag", "soundOn", "tileMarkFlag", "flingFlag"};

	/**
	 * JUnit builds a new instance for each test, so every test gets its own main activity; prefs
	 * is the file the settings screen writes to.
	 */
	MainActivity main = buildActivity(MainActivity.class).setup().get();
	SharedPreferences prefs = main.getSharedPreferences("PrefFile", 0);

	/** Taps the main-menu row with this title; returns the intent it starts (null if none). */
	Intent row(Activity menu, ListView list, String title) {
		// Every row with a matching title is clicked; the intent read afterwards is the one
		// started, or null when none was.
		for (int i = 0; i < list.getCount(); i++)
			if (title.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("title")))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		return shadowOf(menu).getNextStartedActivity();
	}

	Intent row(String title) {
		return row(main, (ListView) main.findViewById(R.id.list), title);
	}

	static <T extends Activity> T open(Intent intent, Class<T> cls) {
		// Fails at once if the row opened a screen other than the one about to be built.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return buildActivity(cls, intent).setup().get();
	}

	/** Flips every switch by tapping its row (part 0) or its box (part 1) and checks flag, key and On/Off. */
	void flipAll(Activity s, int part) {
		// Seven, the length of SWITCHES and KEYS.
		for (int i = 0; i < 7; i++) {
			CheckBox box = s.findViewById(SWITCHES[i][1]);
			boolean was = box.isChecked();
			// part picks column 0, the row, or column 1, the box itself; either must toggle the
			// same state.
			s.findViewById(SWITCHES[i][part]).performClick();
			assertEquals(KEYS[i], !was, box.isChecked());
			// The default passed is the old value, so the check also fails when the key was never
			// written.
			assertEquals(KEYS[i], !was, prefs.getBoolean(KEYS[i], was));
			assertEquals(!was ? "On" : "Off", ((TextView) s.findViewById(SWITCHES[i][2])).getText().toString());
		}
	}

	@Test
	public void settingsStoreEachValueAndKeepItOverARestart() {
		GameApplication app = main.app;
		// Starting a solo game first gives a running game whose rule options the settings screen
		// must update as well.
		row("Solo game");
		GamePlayer running = app.currentGame;
		SettingsActivity s = open(row("Settings"), SettingsActivity.class);

		s.findViewById(R.id.box_settings_playengine).performClick();
		AlertDialog level = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picking item 0 stores 0 as playEngine, shown as "Easy", and closes the dialog.
		level.getListView().performItemClick(null, 0, 0);
		assertFalse(level.isShowing());
		assertEquals(0, prefs.getInt("playEngine", -1));
		assertEquals("Easy", ((TextView) s.findViewById(R.id.text_playengine_strength)).getText().toString());

		s.findViewById(R.id.box_game_rule).performClick();
		Dialog rules = s.ruleDialog;
		assertTrue(rules.isShowing());
		rules.findViewById(R.id.checkbox_d4).performClick();
		rules.findViewById(R.id.button_rule_ok).performClick();
		assertFalse(rules.isShowing());
		// Unchecking d4 turns off option 1 alone; each default is the opposite of the expected
		// value, so a key that was never written fails.
		for (int i = 0; i < 9; i++)
			assertEquals(i != 1, prefs.getBoolean("soloGameRuleOptions" + i, i == 1));
		// The running game's options change at once, not only the stored ones.
		assertFalse(running.ruleOptions[1]);

		// Turning save password off must clear both the stored password and the static copy.
		prefs.edit().putString("savePassword", "secret").commit();
		GameApplication.savedPassword = "secret";
		flipAll(s, 0);
		assertNull(GameApplication.savedPassword);
		assertFalse(prefs.contains("savePassword"));

		// restart: the statics go back to their defaults, onCreate reads the stored values
		GameApplication.networkAccessFlag = GameApplication.chatSystemMsgFlag = false;
		GameApplication.savePasswordFlag = GameApplication.screenAlwaysOnFlag = GameApplication.soundOnFlag
				= GameApplication.tileMarkFlag = GameApplication.flingFlag = true;
		GameApplication.playEngine = 1;
		Arrays.fill(GameApplication.soloGameRuleOptions, true);
		app.onCreate();
		SettingsActivity again = buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Easy", ((TextView) again.findViewById(R.id.text_playengine_strength)).getText().toString());
		// The stored values after the first flip, in KEYS order.
		boolean[] on = {true, false, true, false, false, false, false};
		for (int i = 0; i < 7; i++)
			assertEquals(KEYS[i], on[i], ((CheckBox) again.findViewById(SWITCHES[i][1])).isChecked());
		// Flipping through the boxes toggles each switch back again.
		flipAll(again, 1);

		row("Solo game");
		// The new game takes the stored level as its solver mode, and option 1 from the stored
		// rules.
		assertEquals(0, app.currentGame.solver.mode);
		assertFalse(app.currentGame.ruleOptions[1]);
	}

	String howToPlayUrl() throws Exception {
		WebPageActivity page = open(row("How to play"), WebPageActivity.class);
		String url = shadowOf(page.webView).getLastLoadedUrl();
		// Opening the asset shows that the URL names a file that exists; a missing one throws.
		main.getAssets().open(url.substring("file:///android_asset/".length())).close();
		return url;
	}

	@Test
	public void howToPlayLoadsTheAssetPageOfTheLocale() throws Exception {
		Locale locale = Locale.getDefault();
		try {
			// The page follows the default locale: US gets the plain file, Traditional Chinese the
			// "_zh" one.
			Locale.setDefault(Locale.US);
			assertEquals("file:///android_asset/skydog-howto.html", howToPlayUrl());
			Locale.setDefault(Locale.TRADITIONAL_CHINESE);
			assertEquals("file:///android_asset/skydog-howto_zh.html", howToPlayUrl());
		} finally {
			// The default locale is shared by the whole JVM, so it is restored even when an
			// assertion fails.
			Locale.setDefault(locale);
		}
		// Without a URL in the intent, the page loads default_url.
		WebPageActivity plain = buildActivity(WebPageActivity.class).setup().get();
		assertEquals(main.getString(R.string.default_url), shadowOf(plain.webView).getLastLoadedUrl());
	}

	@Test
	public void rankingsOpenTheTwoPagesOnlyWithNetworkAccess() {
		// With network access off, Rankings starts nothing and shows err_no_network, whose
		// positive button opens Settings.
		assertNull(row("Rankings"));
		AlertDialog noNet = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.err_no_network), shadowOf(noNet).getMessage().toString());
		noNet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		GameApplication.networkAccessFlag = true;
		NetGameMenuActivity menu = open(row("Rankings"), NetGameMenuActivity.class);
		ListView list = menu.findViewById(R.id.netgame_menu_list);
		String[] rows = {"Monthly ranking", "All-time ranking"};
		// Both rows open the same page in a viewer with query_mode=top; only the monthly one adds
		// monthly_rec=Y.
		for (int i = 0; i < 2; i++) {
			Intent view = row(menu, list, rows[i]);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			Uri uri = view.getData();
			assertEquals("/get-ranking.jsp", uri.getPath());
			assertEquals("top", uri.getQueryParameter("query_mode"));
			assertEquals(i == 0 ? "Y" : null, uri.getQueryParameter("monthly_rec"));
		}
	}

	@Test
	public void glTestScreenStartsPausesResumesAndStops() {
		// The intent names the class explicitly, with main as the package context.
		ActivityController<TestingActivity> c = buildActivity(TestingActivity.class, new Intent()
				.setClassName(main, TestingActivity.class.getName())).setup();
		GLSurfaceView view = c.get().glView;
		assertSame(view, ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0));
		// The renderer and the client version are private fields of GLSurfaceView, read by
		// reflection; 2 is the value given to setEGLContextClientVersion.
		assertTrue(ReflectionHelpers.getField(view, "mRenderer") instanceof CubeRenderer);
		assertEquals(2, (int) ReflectionHelpers.getField(view, "mEGLContextClientVersion"));
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
		// Pauses and resumes, then pauses again and tears down in lifecycle order.
		c.pause().resume().pause().stop().destroy();
		assertTrue(c.get().isDestroyed());
	}
}
