/*
 * Collects a user name and password, stores them in the "PrefFile" shared preferences and then
 * starts a StartupThread with this activity. Logout and Back both disconnect any existing
 * connection, clear the app's references to it and close the screen. The inputs stay disabled
 * while a login attempt runs, and showError enables them again.
 */
package net.syribex.android.skydog;

import app.chat.GameApplication;
import app.chat.ServerConnection;
import app.chat.StartupThread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class LoginActivity extends Activity implements View.OnClickListener {
    public GameApplication app;

    /**
     * Both fields and both buttons switch together, so the user cannot edit or resubmit partway
     * through an attempt.
     */
    public final void setButtonsEnabled(boolean enabled) {
        findViewById(R.id.editUserId).setEnabled(enabled);
        findViewById(R.id.editUserPassword).setEnabled(enabled);
        findViewById(R.id.loginButton).setEnabled(enabled);
        findViewById(R.id.logoutButton).setEnabled(enabled);
    }

    /**
     * Enables the inputs again after showing the message, so another attempt can be made after any
     * error.
     */
    public final void showError(String s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Error");
        builder.setMessage(s);
        builder.setCancelable(true);
        builder.setNegativeButton("OK", null);

        builder.show();
        setButtonsEnabled(true);
    }
    @Override
    public void onClick(View src) {
        if (src.equals(findViewById(R.id.logoutButton))) {
        	// With no connection this only finishes the activity. Otherwise the chatLog references
        	// are cleared so nothing keeps using the closed connection.
        	ServerConnection conn = app.chatLog.connection;
        	if (conn != null) {
        		conn.disconnect();
            	app.chatLog.connection = null;
            	app.chatLog.loginActivity = null;
        	}
        	this.finish();
        } else if (src.equals(findViewById(R.id.loginButton))) {
        	// The inputs are disabled first so a double tap cannot start two threads. Every early
        	// return must enable them again.
        	setButtonsEnabled(false);
        	String userName = ((EditText) findViewById(R.id.editUserId)).getText().toString();
        	String userPassword = ((EditText)findViewById(R.id.editUserPassword)).getText().toString();;

            // Empty fields are rejected before anything is written to preferences.
            if (userName == null || userPassword == null
                || userName.length() == 0 || userPassword.length() == 0) {
                showError("Invalid Username/Passowrd.");
                setButtonsEnabled(true);
                return;
            }

            if (!userName.equals("")) {
            	GameApplication.loginName = userName;
                // Mode 0 opens the preferences privately, and commit writes them synchronously
                // before the thread starts.
                SharedPreferences preferences = app.getApplicationContext().getSharedPreferences("PrefFile", 0);
                SharedPreferences.Editor e = preferences.edit();
                e.putString("loginName", userName);
                e.commit();
            }
            // The password is kept in memory and in preferences only when savePasswordFlag is set.
            if (GameApplication.savePasswordFlag) {
                GameApplication.savedPassword = userPassword;
                SharedPreferences preferences = app.getApplicationContext().getSharedPreferences("PrefFile", 0);
                SharedPreferences.Editor e = preferences.edit();
                e.putString("savePassword", userPassword);
                e.commit();
            }

            (new StartupThread(this, 0)).start();
        }
        else if (src == findViewById(R.id.addressSkydogWifi)
            || src == findViewById(R.id.addressSkydogLast)) {
            // The link TextViews hold their address as their own text. It is parsed as a Uri and
            // opened with ACTION_VIEW.
            Uri uri = Uri.parse((String)((TextView)src).getText());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (GameApplication)getApplicationContext();
        setContentView(R.layout.login);
        if (GameApplication.loginName != null) {
            ((TextView)findViewById(R.id.editUserId)).setText(GameApplication.loginName);
        }
        // The password field is prefilled only when saving is on and a saved value exists.
        if (GameApplication.savePasswordFlag && GameApplication.savedPassword != null) {
            ((TextView)findViewById(R.id.editUserPassword)).setText(GameApplication.savedPassword);
        }
        findViewById(R.id.loginButton).setOnClickListener(this);
        findViewById(R.id.logoutButton).setOnClickListener(this);
        findViewById(R.id.addressSkydogWifi).setOnClickListener(this);
        findViewById(R.id.addressSkydogLast).setOnClickListener(this);
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back does the same teardown as the logout button and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            GameApplication app = (GameApplication) this.getApplicationContext();
        	ServerConnection conn = app.chatLog.connection;
        	if (conn != null) {
        		conn.disconnect();
            	app.chatLog.connection = null;
            	app.chatLog.loginActivity = null;
        	}
        	this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
