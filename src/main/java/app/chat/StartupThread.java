/*
 * Runs slow startup work off the UI thread. Mode 0 connects and logs in to the game server; any
 * other mode refreshes and then loads the splash screen's champion flag. The login opens a socket
 * when no connection is active, starts the connection's reader thread, and polls until the server
 * has sent its name. It then sends a login packet whose password hash depends on that name, and
 * any failure ends in a single error message handed to the application.
 */
package app.chat;

import android.app.Activity;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;

import app.cards.PacketWriter;
import net.syribex.android.skydog.LoginActivity;
import net.syribex.android.skydog.R;
import net.syribex.android.skydog.free.SplashScreen;

/**
 * Runs the server login or the splash screen work on a background thread.
 */
public final class StartupThread extends Thread
{
	public final Activity activity;

	public final int mode;

	public StartupThread(Activity activity, int mode)
	{
		super();
		this.mode = mode;
		this.activity = activity;
	}

	public final void run()
	{
		Activity activity = this.activity;

		switch (this.mode)
		{
		default:
		{
			SplashScreen ss = (SplashScreen) activity;

			try {
				
				// The update runs before the load, and any error is printed before the thread
				// ends.
				SplashScreen.updateChampionFlag(ss);
				SplashScreen.loadChampionFlag(ss);
			}
			catch (Exception e) {
				
				e.printStackTrace();
			}

			break;
		}

		case 0:
		{
			LoginActivity loginActivity = (LoginActivity) activity;

			ChatLog chatLog = loginActivity.app.chatLog;

			((EditText) loginActivity.findViewById(
					R.id.editUserId)).getText().toString();

			((EditText) loginActivity.findViewById(
					R.id.editUserPassword)).getText().toString();

			chatLog.loginActivity = loginActivity;

			// The connection is created lazily and reused, and nothing happens if the user is
			// already logged in.
			if (chatLog.connection == null) {
				
				chatLog.connection = new ServerConnection(chatLog);

			}

			ServerConnection connection = chatLog.connection;

			if (!connection.loggedIn) {

				GameApplication app = chatLog.app;
				boolean connected = false;
				String errMsg = null;

				if (!connection.active) {

					try
					{
						chatLog.connection.socket = new Socket();
						// Binding to null picks any local port, and the connect attempt gives up
						// after 10 seconds.
						chatLog.connection.socket.bind(null);

						chatLog.connection.socket.connect(
								new InetSocketAddress(
										"www.cardserver.example",
										7777),
										10000);

						connected = true;
					}
					catch (Exception e)
					{
					}

					if (connected) {

						try
						{
							chatLog.connection.input = new DataInputStream(
									chatLog.connection.socket.getInputStream());

							chatLog.connection.output = new DataOutputStream(
									chatLog.connection.socket.getOutputStream());
						}
						catch (IOException e)
						{
							// If the streams cannot be opened, the socket is closed and the
							// attempt counts as failed.
							connected = false;

							try
							{
								chatLog.connection.socket.close();
							}
							catch (Exception e1)
							{
							}
						}
					}

					if (connected)
					{
						// The roster and its verbose flag are set before the reader thread starts,
						// and active is set last.
						chatLog.connection.gameRoster = new ChannelHandler(
								chatLog.connection);

						chatLog.connection.gameRoster.verbose =
							GameApplication.chatSystemMsgFlag;

						chatLog.connection.thread = new Thread(
								chatLog.connection);

						chatLog.connection.thread.start();

						chatLog.connection.active = true;
					}
					else
					{
						errMsg = "Unable to connect to server. " +
							"Make sure your device is Internet enabled and the " +
							"firewall has port 7777 opened.";

						// On failure the connection is dropped, so the next attempt builds a new
						// one.
						chatLog.connection.disconnect();
						chatLog.connection = null;
					}
				}

				if (errMsg == null)
				{
					int retryCount = 0;

					// Polls every 500 ms, up to 100 times (about 50 seconds), while the server
					// name is missing and the input stream is set. A connection that turns null
					// during the wait means the server refused.
					while (true)
					{
						if (retryCount < 100)
						{
							ServerConnection current = chatLog.connection;

							if (current == null)
							{
								errMsg = "Connection request is rejected. " +
									"The server may be very busy or has " +
									"problem. Please try later.";

								break;
							}

							// Wait for the server name while the input stream is open.
							if ((current.serverName == null) &&
								(current.input != null))
							{
								try
								{
									Thread.sleep(500);
								}
								catch (InterruptedException ie)
								{
								}

								++retryCount;

								continue;
							}
						}

						// No server name after the wait, or the link closed before it came.
						if (chatLog.connection == null || chatLog.connection.serverName == null)
						{
							errMsg = "The server did not answer. Please try later.";

							break;
						}

						try
						{
							ServerConnection current = chatLog.connection;

							String userName = ((EditText) chatLog.loginActivity.findViewById(
									R.id.editUserId)).getText().toString().trim();

							String serverName = chatLog.connection.serverName;

							String password = ((EditText) chatLog.loginActivity.findViewById(
									R.id.editUserPassword)).getText().toString().trim();

							// The digest covers the UTF-8 server name followed by the trimmed
							// password, so the same password yields a different hash for each
							// server name. The default charset is used only if UTF-8 encoding
							// fails.
							MessageDigest digest = MessageDigest.getInstance("SHA");

							byte[] serverNameBytes;

							try
							{
								serverNameBytes = serverName.getBytes("UTF-8");
							}
							catch (Exception e)
							{
								serverNameBytes = serverName.getBytes();
							}

							digest.update(serverNameBytes);

							byte[] passwordBytes;

							try
							{
								passwordBytes = password.getBytes("UTF-8");
							}
							catch (Exception e)
							{
								passwordBytes = password.getBytes();
							}

							digest.update(passwordBytes);

							byte[] passwordHash = digest.digest();

							String deviceName = GameApplication.deviceId;
							String systemVersion = ChatLog.systemVersion;
							String clientVersion = "[1]" + ChatLog.versionName;

							byte[] packet = null;

							try
							{
								PacketWriter writer = PacketWriter.newWriter(20);

								// Field order is int 0, byte 1, user name, hash length and hash
								// bytes, byte 6, device id, system version, then the client
								// version prefixed with [1].
								writer.writeInt(0);
								writer.writeByte(1);
								writer.writeUTF(userName);
								writer.writeInt(passwordHash.length);
								writer.write(passwordHash);
								writer.writeByte(6);
								writer.writeUTF(deviceName);
								writer.writeUTF(systemVersion);
								writer.writeUTF(clientVersion);

								packet = writer.buffer.toByteArray();
							}
							catch (IOException e)
							{
							}

							current.sendPacket(packet);

							// Returning here skips the error message. Every break out of the loop
							// has set errMsg, so the final call always receives a message.
							return;
						}
						catch (Exception e)
						{
							errMsg = e.toString();

							break;
						}
					}
				}

				app.sendUiMessage(errMsg, 0, 0, 0);
			}
		}
		}
	}
}
