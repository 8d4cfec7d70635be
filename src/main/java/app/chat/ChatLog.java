/*
 * Keeps the chat session's HTML log, the recent-channel lists, the pending invite details and the
 * target of outgoing chat. Each visible change goes to the UI handler through
 * GameApplication.sendUiMessage with a type code: 7 for a new log line, 8 for the output label, 9
 * for the start button and 16 after clearLog. The logError, logNotice and logInfo methods wrap
 * text in a colored font tag and all end in appendHtml. setOutputLabel, talkInChannel and
 * whisperTo dereference connection, and clearLog leaves it null until a new one is assigned.
 */
package app.chat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import app.cards.PacketBuffer;

import java.util.ArrayList;
import java.util.LinkedList;

import net.syribex.android.skydog.LoginActivity;

public final class ChatLog {

    public LoginActivity loginActivity;
    public ServerConnection connection;
    public final GameApplication app;

    public final ArrayList messages;
    public final StringBuilder logBuffer;
    public final String[] profanityWords;
    /**
     * Channel names in display order: names starting with "[" are appended at the end and others
     * go to the front; recordRecent caps it at five together with recentNames.
     */
    public final LinkedList recentList;
    /**
     * The same names, most recent first; its last element is the one evicted when a sixth distinct
     * name arrives.
     */
    public final LinkedList recentNames;
    /**
     * Used by ChatMenuListener as the payload of its type 44 packets, where ints[0] is read as a
     * channel id.
     */
    public final PacketBuffer packet;

    public static final String colorYellow;
    public static final String colorLightCyan;
    public static final String colorRed;
    public static final String colorBlue;

    public static String appName = "Android SkyDog";
    public static String versionName = "0.0.0";
    public static String systemVersion = Build.VERSION.RELEASE;

    static {
        Color.rgb(0, 0, 0);
        Color.rgb(0, 255, 0);
        colorYellow = "#FFFF00";
        colorLightCyan = "#99FFFF";
        colorBlue = "#00BFF3";
        colorRed = "#FF0000";
    }

    public String pendingText;
    public int inviterId;
    public int inviteChannelId;
    public String inviteChannelName;
    public String invitePassword;

    /**
     * The context must be the GameApplication, or the cast throws. The static appName and
     * versionName are filled from package data here, and a missing package info falls back to
     * version 0.0.0.
     */
    public ChatLog(Context context) {

        profanityWords = new String[]{"damn", "diu", "fuck", "shit", "asshole", "\u5c4c", "\u4ec6\u8857", "\u649a"};

        connection = null;
        logBuffer = new StringBuilder();
        messages = new ArrayList();
        recentNames = new LinkedList();
        recentList = new LinkedList();
        pendingText = null;

        packet = new PacketBuffer(80, 80, 80);

        app = (GameApplication) context;

        try {

            if (app.getApplicationContext().getPackageName().equals("net.syribex.android.skydog.free")) {
                appName = "Android SkyDog Free";
            }

            versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {

            versionName = "0.0.0";
        }

    }

    /**
     * Only names not yet stored are recorded. With five names stored, size 5 > 4, so the oldest is
     * removed from both lists before the new one is added, which keeps the count at five. Any
     * exception, such as one from a null channel, is swallowed.
     */
    public final void recordRecent(Channel channel) {

        try {

            synchronized (recentNames) {

                if (!recentNames.contains(channel.name)) {

                    if (recentNames.size() > 4) {

                        String oldestName = (String) recentNames.getLast();

                        recentList.remove(oldestName);
                        recentNames.removeLast();
                    }

                    recentNames.addFirst(channel.name);

                    if (channel.name.startsWith("[")) {
                        recentList.add(channel.name);
                    } else {
                        recentList.add(0, channel.name);
                    }
                }
            }

        } catch (Exception ex) {
        }

    }

    public final void clearLog() {

        if (connection != null) {
            connection.disconnect();
        }

        connection = null;

        logBuffer.setLength(0);
        messages.clear();
        recentNames.clear();
        recentList.clear();

        app.sendUiMessage(null, 16, 0, 0);
    }

    public final void setOutputLabel(String text) {

        if (text == null) {
            text = "";
        }

        // Null or empty text selects the default label: "[Table]" when the own channel's presence
        // is in mode 2, otherwise "[Lobby]".
        if (text.equals("")) {

            Channel channel = connection.self;

            if (channel != null && channel.presence != null && channel.presence.mode == 2) {
                text = "[Table]";

            } else {
                text = "[Lobby]";
            }
        }

        app.sendUiMessage(text, 8, 0, 0);
    }

    public final void setStartEnabled(boolean enabled) {

        try {

            // Any exception is swallowed, so this does nothing when gameRoomActivity is not set.
            // The flag travels as arg1, 1 or 0.
            app.sendUiMessage(app.gameRoomActivity.startButton, 9, enabled ? 1 : 0, 0);

        } catch (Exception e) {
        }

    }

    public final void logError(String message) {

        appendHtml("<font color=" + colorRed + ">" + "[Error]: " + message + "</font>");

    }

    public final void logErrorWithSource(String message, String source) {

        // A null or empty source falls back to the plain "[Error]: " format.
        if (source == null || source.length() == 0) {

            logError(message);

        } else {

            appendHtml("<font color=" + colorRed + ">[Error] [" + source + "]: " + message + "</font>");

        }
    }

    public final void logNotice(String text) {

        appendHtml("<font color=" + colorYellow + ">" + text + "</font>");

    }

    public final void talkInChannel(CardStack stack) {

        // A player target of -1 makes outgoing chat go to the channel; whisperTo sets the opposite
        // pair.
        connection.chatPlayerId = -1;
        connection.chatChannelId = stack.index;

        setOutputLabel("[" + stack.label + "]: ");
    }

    public final void whisperTo(Channel channel) {

        connection.chatPlayerId = channel.index;
        connection.chatChannelId = -1;

        setOutputLabel("To: " + channel.name);
    }

    public final void logInfo(String message) {

        appendHtml("<font color=" + colorBlue + ">" + message + "</font>");

    }

    public final void appendHtml(String message) {

        synchronized (logBuffer) {

            // New lines go to the front, so cutting to 1536 characters drops the oldest text. The
            // cut comes before the insert, so the buffer can exceed 2048 by one message: at 2100
            // characters it becomes 1536 plus the new line.
            if (logBuffer.length() > 2048) {
                logBuffer.setLength(1536);
            }

            logBuffer.insert(0, message + "<br/>");

            // Only the new line is sent to the UI, not the whole buffer.
            app.sendUiMessage(message, 7, 0, 0);

        }

    }

}
