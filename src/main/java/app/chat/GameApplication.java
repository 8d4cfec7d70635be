/*
 * Application subclass that on start loads saved preferences into static fields, fixes a
 * persistent device id, estimates the screen diagonal in inches and creates the ChatLog and
 * CardImages. The card face scale is chosen from that diagonal. sendUiMessage is the route from
 * other threads and objects to the UI: it posts typed Messages to uiHandler. Activities are
 * reached through the public reference fields, which null checks in showToast and elsewhere treat
 * as optional.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.widget.Toast;

import net.syribex.android.skydog.GameRoomActivity;
import net.syribex.android.skydog.MainActivity;
import net.syribex.android.skydog.MessageActivity;
import net.syribex.android.skydog.NetGameActivity;
import net.syribex.android.skydog.R;
import net.syribex.android.skydog.SoloGameActivity;

public abstract class GameApplication extends Application {

    /**
     * Read from the "playEngine" preference, default 1.
     */
    public static int playEngine;

    public static int screenDensityDpi;
    public static float screenDensity;
    /**
     * Stays at 4.0 when the display reports a density of 0, since onCreate only divides by a
     * positive density.
     */
    public static float screenSizeInches;

    public CardImages cardImages;
    public GamePlayer currentGame;

    public static String deviceId;
    public static String appKey;
    public static String loginName;
    public static boolean savePasswordFlag;
    public static String savedPassword;
    public static boolean chatSystemMsgFlag;
    public static boolean networkAccessFlag;
    public static boolean soundOnFlag;
    public static boolean tileMarkFlag;
    public static boolean flingFlag;
    public static boolean screenAlwaysOnFlag;
    public static boolean optionMenuButtonFlag;

    /**
     * Nine rule switches, each stored as "soloGameRuleOptions" plus its index and defaulting to
     * true.
     */
    public final static boolean[] soloGameRuleOptions;

    static {

        screenSizeInches = 4.0f;
        screenDensity = 1.0f;
        screenDensityDpi = 160;
        screenAlwaysOnFlag = true;
        soundOnFlag = true;
        tileMarkFlag = true;
        flingFlag = true;
        loginName = "";
        savePasswordFlag = true;
        savedPassword = "";
        soloGameRuleOptions = new boolean[9];
    }

    public ChatLog chatLog;
    public MessageActivity messageActivity;
    public MainActivity mainActivity;
    public GameRoomActivity gameRoomActivity;
    public SoloGameActivity soloGameActivity;
    public NetGameActivity netGameActivity;

    public final GameMessageHandler uiHandler = new GameMessageHandler(this);

    /**
     * The dialog cannot be cancelled by back or outside touch, so one of its two buttons has to
     * close it. The positive button goes to MainDialogListener with id 2, and the negative one
     * only closes the dialog.
     */
    public static void showNetworkErrorDialog(Context context) {

        new AlertDialog.Builder(context)

                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.err_network)
                .setMessage(R.string.err_no_network)
                .setCancelable(false)
                .setPositiveButton(R.string.set, new MainDialogListener(context, 2))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The superclass onCreate is invoked from here, so onCreate reaches it by calling this method
     * first.
     */
    public final void initDisplayMetrics() {

        super.onCreate();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        int densityDpi = displayMetrics.densityDpi;

        int widthPx = displayMetrics.widthPixels;
        int heightPx = displayMetrics.heightPixels;

        Math.sqrt(widthPx * widthPx + heightPx * heightPx);
    }

    /**
     * Writes to "PrefFile", the same file onCreate reads. commit stores the value synchronously
     * before returning.
     */
    public final void savePreference(String key, boolean value) {

        Context appContext = getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("PrefFile", MODE_PRIVATE);

        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(key, value);
        prefEditor.commit();
    }

    public final void sendUiMessage(Object obj, int msgType, int arg1, int arg2) {

        // Message.obtain takes a pooled message. The handler delivers it on its own looper, so
        // callers on any thread can reach the UI this way.
        Message message = Message.obtain();
        message.what = msgType;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;

        uiHandler.sendMessage(message);
    }

    /**
     * netGameActivity is preferred over gameRoomActivity as the toast's context. With neither set,
     * or with a null message, nothing is shown. The text is parsed as HTML.
     */
    public final void showToast(String message) {

        if (message != null) {

            Activity activity = null;

            if (activity == null && netGameActivity != null) {
                activity = netGameActivity;
            }

            if (activity == null && gameRoomActivity != null) {
                activity = gameRoomActivity;
            }

            if (activity != null) {

                Toast.makeText(activity, Html.fromHtml(message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void onCreate() {

        SharedPreferences appPrefs;

        final float MID_RANGE_SIZE = 7.8f;
        final float LOW_RANGE_SIZE = 6.8f;
        final float HIGH_RANGE_SIZE = 8.8f;

        initDisplayMetrics();

        appPrefs = getSharedPreferences("PrefFile", MODE_PRIVATE);

        // Uses the stored id, then the secure ANDROID_ID, then the current time in hex (for
        // example, 255 ms would give "ff"). The value is saved at once, so later launches read it
        // back unchanged.
        deviceId = appPrefs.getString("devId", null);

        if (deviceId == null) {

            try {

                deviceId = Settings.Secure.getString(getContentResolver(), "android_id");

            } catch (Exception e) {
            }

            if (deviceId == null || deviceId.equals("")) {
                deviceId = Long.toHexString(System.currentTimeMillis());
            }

            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("PrefFile", MODE_PRIVATE).edit();
            editor.putString("devId", deviceId);
            editor.commit();
        }

        appPrefs.getInt("endTurnDelay", 2000);

        for (int i = 0; i < 9; i++) {
            soloGameRuleOptions[i] = appPrefs.getBoolean("soloGameRuleOptions" + i, true);
        }

        playEngine = appPrefs.getInt("playEngine", 1);

        loginName = appPrefs.getString("loginName", null);
        savePasswordFlag = appPrefs.getBoolean("savePasswordFlag", true);
        savedPassword = appPrefs.getString("savePassword", null);
        chatSystemMsgFlag = appPrefs.getBoolean("chatSystemMsgFlag", false);
        networkAccessFlag = appPrefs.getBoolean("networkAccessFlag", false);
        screenAlwaysOnFlag = appPrefs.getBoolean("screenAlwaysOnFlag", true);
        soundOnFlag = appPrefs.getBoolean("soundOn", true);
        tileMarkFlag = appPrefs.getBoolean("tileMarkFlag", true);
        flingFlag = appPrefs.getBoolean("flingFlag", true);
        optionMenuButtonFlag = appPrefs.getBoolean("optionMenuButtonFlag", true);
        appPrefs.getBoolean("debugMode", false);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        screenDensityDpi = displayMetrics.densityDpi;
        screenDensity = displayMetrics.density;

        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;

        // Example: 1080 by 1920 pixels at 480 dpi gives sqrt(4852800), about 2203 pixels, which is
        // about 4.59 inches. 1600 by 2560 at 320 dpi gives about 3019 pixels, about 9.43 inches.
        float diagonalPixels = (float) Math.sqrt(widthPixels * widthPixels + heightPixels * heightPixels);

        if (screenDensityDpi > 0) {

            screenSizeInches = diagonalPixels / screenDensityDpi;

        }

        // ChatLog casts its context to GameApplication, so it gets this instance.
        chatLog = new ChatLog(this);
        cardImages = new CardImages(this);

        // Thresholds are tested from largest down: 9.43 inches takes scale 2.00, and 4.59 inches
        // matches none. loadFaces is not called at all below 5.8 inches.
        if (screenSizeInches >= HIGH_RANGE_SIZE) {

            cardImages.loadFaces(2.00f);

        } else if (screenSizeInches >= MID_RANGE_SIZE) {

            cardImages.loadFaces(1.75f);

        } else if (screenSizeInches >= LOW_RANGE_SIZE) {

            cardImages.loadFaces(1.50f);

        } else if (screenSizeInches >= 5.80f) {

            cardImages.loadFaces(1.25f);
        }
    }

}
