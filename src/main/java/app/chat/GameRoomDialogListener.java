/*
 * Handles clicks in the game-room dialogs, and the mode given at construction decides what a click
 * does. Mode 0 asks to move to the selected room, mode 1 closes the room screen and clears the
 * chat log, mode 2 invites a user, and any other mode takes a seat's wait or start status.
 * Outgoing requests are written into a PacketBuffer and wrapped by PacketWriter before they go out
 * through the shared ServerConnection.
 */
package app.chat;

import android.content.DialogInterface;

import app.cards.PacketBuffer;
import app.cards.PacketWriter;
import app.cards.TimedRecord;
import net.syribex.android.skydog.GameRoomActivity;
import net.syribex.android.skydog.R;

public final class GameRoomDialogListener implements DialogInterface.OnClickListener
{
	public final GameRoomActivity room;
	public final int mode;

	public GameRoomDialogListener(GameRoomActivity activity, int mode)
	{
		this.mode = mode;
		this.room = activity;
	}

	public final void onClick(DialogInterface dialog, int item)
	{
		GameRoomActivity gameRoomActivity = this.room;

		switch (this.mode)
		{
		case 0:
			ServerConnection connection = gameRoomActivity.app.chatLog.connection;

			int selectedRoomId = gameRoomActivity.selectedRoomId;

			// -1 means no room is chosen, in which case nothing is sent, but the time is still
			// recorded and the dialog is still closed.
			if (selectedRoomId != -1)
			{
				PacketBuffer buf = connection.outBuffer;

				buf.resetLengths();
				buf.writeInt(selectedRoomId);

				byte[] packet = PacketWriter.encodePacket(1052, (byte) 7,
						(byte) -1, buf);

				connection.sendPacket(packet);
			}

			gameRoomActivity.lastOperationTime = System.currentTimeMillis();

			dialog.dismiss();
			break;
		case 1:
			// Uses the room screen the application currently tracks, which may not be this
			// listener's own.
			GameRoomActivity roomActivity = gameRoomActivity.app.gameRoomActivity;

			if (roomActivity != null)
			{
				roomActivity.closeAll();
			}

			ChatLog log = gameRoomActivity.app.chatLog;

			if (log != null)
			{
				log.clearLog();
			}

			dialog.dismiss();
			break;
		case 2:
			String option = gameRoomActivity.dialogItems[item];
			TimedRecord invitee;
			PacketBuffer buf;
			byte[] packet;

			// Item 0 sends nothing. Any other item is a user name, and the invitee is looked up by
			// that text. This mode leaves the dialog open.
			if (item != 0)
			{
				invitee = Channel.getByName(option);
				buf = new PacketBuffer(1, 2, 1);
				buf.resetLengths();

				buf.writeByte(
						gameRoomActivity.app.chatLog.connection.self.slot);

				buf.writeInt(
						gameRoomActivity.app.chatLog.connection.self.index);

				buf.writeInt(invitee.index);

				packet = PacketWriter.encodePacket(43,
						(byte) 0,
						(byte) 0, buf);

				gameRoomActivity.app.chatLog.connection.sendPacket(packet);
			}
			break;
		default:

			if (item != 0)
			{
				int key = gameRoomActivity.toTableKey(
						gameRoomActivity.selectedTable);

				// Acts only when the table key resolves and this user has no presence record. The
				// table's lock is held while the chosen entry is matched.
				if (key != -1)
				{
					option = gameRoomActivity.dialogItems[item];

					connection = gameRoomActivity.app.chatLog.connection;

					if (connection.self.presence == null)
					{
						PlayerList table = connection.room.getTableAt(key);

						if (table != null)
						{
							synchronized (table)
							{
								int state = -1;

								if (option.startsWith(
										gameRoomActivity.getString(
												R.string.seat_wait_status)))
								{
									state = 0;
								}
								else if (option.startsWith(
										gameRoomActivity.getString(
												R.string.seat_start_status)))
								{
									state = 1;
								}

								if (state != -1)
								{
									for (byte i = 0; i < 4; ++i)
									{
										// The seat is the first direction name in the entry that
										// is preceded by a space, so a wait entry containing "
										// East" sends seat 1. Buttons are disabled after that
										// single request.
										if (option.contains(" " +
												GamePlayer.DIRECTION_NAMES[i]))
										{
											connection.sendPacket(
													PacketWriter.buildStatePacket(key,
															(byte) state, (byte) 18, i));

											gameRoomActivity.disableButtons();
											break;
										}
									}
								}
							}
						}
					}
				}
			}

			dialog.dismiss();
		}
	}

}
