/*
 * Starts SplashScreen while a RankingService on port 443 serves a temp ranking file, waits for its
 * StartupThread, and reads the champion label and flag image. The ranking file is rewritten by
 * start before each launch, and SharedPreferences and the flag file under external storage persist
 * within a test, so a second start in one test shows what the first one cached.
 */
package net.syribex.android.skydog.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.GameApplication;
import app.chat.StartupThread;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import web.RankingService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash's champion and flag, asked of the stand-in ranking service (stubs/web) on port 443. Conscrypt is off:
 * first in the providers it breaks the JDK's TLS, which the in-process stand-in serves with.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SplashChampionTest {
	/**
	 * Rewritten by start, so each launch is served the ranking its test names.
	 */
	static Path rankings;
	static HttpsServer server;
	SplashScreen splash;

	@BeforeClass
	public static void serve() throws Exception {
		rankings = Files.createTempFile("rankings", ".txt");
		// Started once for the whole class on 443, the default HTTPS port, which the app's request
		// goes to.
		server = RankingService.start(443, rankings);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		rankings.toFile().delete();
	}

	@Before
	public void device() {
		// Mounted storage lets the flag be saved under the external files folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The flag is static, so it is set on again before every test after networkOffAsksNothing
		// turns it off.
		GameApplication.networkAccessFlag = true;
	}

	/** Starts the splash with this ranking served; returns the champion text once its thread is done. */
	private String start(String ranking) throws Exception {
		// Written before the activity exists, so its startup request sees this ranking.
		Files.write(rankings, ranking.getBytes());
		splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Joining every StartupThread ensures its results are posted before the idle below runs
		// them.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof StartupThread)
				t.join();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the splash timer keeps it from firing after the checks.
		splash.timer.cancel();
		return ((TextView) splash.findViewById(R.id.label_progress)).getText().toString();
	}

	private Bitmap flag() {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) splash.findViewById(R.id.image_view)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	private SharedPreferences prefs() {
		return splash.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
	}

	private File files(String name) {
		// Flags are cached here as the location plus ".png".
		return new File(Environment.getExternalStorageDirectory() + "/Android/data/" + splash.getPackageName() + "/files/", name);
	}

	private void writePng(File f, int size) throws Exception {
		// The canonical form resolves "../", so mkdirs makes the parent folder the path really
		// points to.
		f = f.getCanonicalFile();
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void firstStartAsksAndCachesTheFlagSecondStartUsesTheCache() throws Exception {
		// The highest score wins: 2415 beats 1830; its location and the time of asking go to
		// prefs.
		assertEquals("Kestrel", start("Tortoise,tw,1830\nKestrel,de,2415\n"));
		assertEquals("de", prefs().getString("skydogTopLoc", null));
		assertTrue(prefs().getLong("skydogTopLastUpdate", 0) > 0);
		// The downloaded flag is 48 pixels wide.
		assertEquals(48, flag().getWidth());
		assertTrue(files("de.png").exists());

		// A 7-pixel image replaces the cached flag; the later ranking's higher score leaves the
		// champion as it was, and width 7 shows the cached file is read.
		writePng(files("de.png"), 7);
		assertEquals("Kestrel", start("Sunfish,br,9999\n"));
		assertEquals(7, flag().getWidth());
	}

	@Test
	public void networkOffAsksNothing() throws Exception {
		GameApplication.networkAccessFlag = false;
		// Without network nothing is asked, and the label shows "????".
		assertEquals("????", start("Kestrel,de,2415\n"));
		assertEquals(0, prefs().getLong("skydogTopLastUpdate", 0));
		assertNull(flag());
	}

	@Test
	public void locationOutsideTheFilesFolderIsNeitherDownloadedNorRead() throws Exception {
		// A location with "../" still gives the name, but no flag is fetched or written.
		assertEquals("Eve", start("Eve,../x,5000\n"));
		assertNull(flag());
		assertFalse(files("../x.png").exists());

		// Even a file placed at that path is not loaded.
		writePng(files("../x.png"), 7);
		assertEquals("Eve", start("Eve,../x,5000\n"));
		assertNull(flag());
	}

	@Test
	public void responseWithoutTwoFieldsStoresNothingAndIsAskedAgain() throws Exception {
		// An empty location stores nothing, not even the time, so the next start asks again.
		assertEquals("????", start("Bob,,4000\n"));
		assertEquals(0, prefs().getLong("skydogTopLastUpdate", 0));
		assertEquals("Bob", start("Bob,nl,4000\n"));
	}
}
