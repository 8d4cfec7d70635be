/*
 * Starts the app the way the launcher does and follows it through the splash, the license
 * agreement and the main menu. splash() resolves the package's launch intent and builds the
 * activity from it; waitForStart polls the main looper, because the splash opens the menu from a
 * timer. Accepting the agreement stores 1 under "eula_" in the default shared preferences, so the
 * menu tests write that value first to skip the dialog. tapRow finds a menu row by its visible
 * title and returns whatever activity the click started.
 */
package net.syribex.android.skydog;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import app.chat.GameApplication;
import net.syribex.android.skydog.free.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Launch, the agreement and the main menu, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Lets the splash's poll timer run and returns the activity it started, or null. */
	private static Intent waitForStart(SplashScreen splash) throws InterruptedException {
		// Up to 30 rounds of 50 ms, about 1.5 s in all; the loop stops as soon as the splash is
		// finishing.
		for (int i = 0; i < 30 && !splash.isFinishing(); i++) {
			Thread.sleep(50);
			// Sleeping lets the timer's delay pass; idling the main looper runs what it posted.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Null when nothing was started, which the back-key test relies on.
		return shadowOf(splash).getNextStartedActivity();
	}

	private static SplashScreen splash() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Checks that the manifest's launcher entry is the splash before building it.
		assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
	}

	@Test
	public void splashShowsVersionAndExpiryAndATapOpensTheMenu() throws Exception {
		SplashScreen splash = splash();
		assertEquals("Version: 1.0", ((TextView) splash.findViewById(R.id.splashVersion)).getText().toString());
		assertEquals("Expiry Date: 2047-7-1", ((TextView) splash.findViewById(R.id.splashExpiry)).getText().toString());
		// A single down event at (5, 5), with no up event, is enough to leave the splash.
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(MainActivity.class.getName(), waitForStart(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void rotationOpensTheMenuAndBackQuits() throws Exception {
		SplashScreen splash = splash();
		Configuration land = new Configuration(splash.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A landscape configuration, delivered without recreating the activity, also opens the
		// menu.
		splash.onConfigurationChanged(land);
		assertEquals(MainActivity.class.getName(), waitForStart(splash).getComponent().getClassName());

		splash = splash();
		// Back quits instead: no activity is started and the splash still finishes.
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(waitForStart(splash));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void agreementShowsOnceAndCancelCloses() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Tile Dog v1.0", shadowOf(eula).getTitle().toString());
		String message = shadowOf(eula).getMessage().toString();
		assertTrue(message.startsWith("Tile Dog 1.0"));
		assertTrue(message.indexOf("== End User License Agreement ==") > 0);
		// A full back press, down and up, is ignored and the agreement stays showing, so only its
		// buttons close it.
		eula.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		eula.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(eula.isShowing());

		// Declining finishes the main activity; the button's listener runs through the looper,
		// hence the idle.
		eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(first.get().isFinishing());

		Robolectric.buildActivity(MainActivity.class).setup();
		eula = (AlertDialog) ShadowDialog.getLatestDialog();
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting stores 1 under "eula_".
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("eula_", 0));

		Robolectric.buildActivity(MainActivity.class).setup();
		// With the stored value a third start shows no dialog, so the latest dialog is still the
		// one accepted above.
		assertSame(eula, ShadowDialog.getLatestDialog());
	}

	private static Intent tapRow(MainActivity main, String title) {
		ListView list = (ListView) main.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) {
				list.performItemClick(row, i, i);
				return shadowOf(main).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static String target(Intent intent) {
		// Keeps only the class name after the last dot.
		return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}

	@Test
	public void mainMenuRowsOpenTheirScreens() {
		// commit writes synchronously, so the activity built next already sees the accepted
		// agreement.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("eula_", 1).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		// Five rows, each tapped below.
		assertEquals(5, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());

		assertEquals("SoloGameActivity", target(tapRow(main, "Solo game")));
		// Tapping Solo game also creates the application's current game before its screen opens.
		assertNotNull(((GameApplication) main.getApplication()).currentGame.state);
		assertEquals("SettingsActivity", target(tapRow(main, "Settings")));
		Intent howTo = tapRow(main, "How to play");
		assertEquals("WebPageActivity", target(howTo));
		assertEquals("file:///android_asset/skydog-howto.html", howTo.getStringExtra("URL"));

		// The online rows check this static; with it on, they open their screens instead of the
		// no-network prompt.
		GameApplication.networkAccessFlag = true;
		assertEquals("LoginActivity", target(tapRow(main, "Online game")));
		assertEquals("NetGameMenuActivity", target(tapRow(main, "Rankings")));
	}

	@Test
	public void theSoloScreenOpensWithoutATitleBar() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("eula_", 1).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the option off, the solo screen has no action bar, as asserted below.
		GameApplication.optionMenuButtonFlag = false; // the stored option off
		SoloGameActivity solo = Robolectric.buildActivity(SoloGameActivity.class, tapRow(main, "Solo game")).setup().get();
		assertNull(solo.getActionBar());
		assertNotNull(solo.gameView);
	}

	@Test
	public void withoutNetworkAccessOnlineRowsOfferSettings() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("eula_", 1).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GameApplication.networkAccessFlag = false;
		for (String row : new String[] {"Online game", "Rankings"}) {
			// With no network access no activity starts; a dialog titled err_network appears, and
			// its positive button opens Settings.
			assertNull(tapRow(main, row));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(main.getString(R.string.err_network), shadowOf(dialog).getTitle().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("SettingsActivity", target(shadowOf(main).getNextStartedActivity()));
		}
	}
}
