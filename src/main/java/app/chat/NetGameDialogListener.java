/*
 * Turns net-game dialog choices into server requests through the shared connection. One action
 * sends a state change for this user's table, and the other asks to take a seat.
 */
package app.chat;

import android.content.DialogInterface;

import app.cards.PacketBuffer;
import app.cards.PacketWriter;
import net.syribex.android.skydog.NetGameActivity;

public final class NetGameDialogListener implements DialogInterface.OnClickListener {

	public final NetGameActivity activity;
	public final int action;

	public NetGameDialogListener(NetGameActivity activity, int action) {
		
		super();
		this.action = action;
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int selectedItemIndex) {

		byte[] outPacket;
		int i;
		int index;
		NetGameActivity netGame = this.activity;

		switch (this.action) {
		case 0:

			// Any failure, such as having no presence record, is swallowed and nothing is sent.
			try
			{
				ServerConnection c = netGame.app.chatLog.connection;

				outPacket = PacketWriter.buildStatePacket(
						c.self.presence.key, (byte) -1, (byte) 0, (byte) 0);

				c.sendPacket(outPacket);
			}
			catch (Exception e1) {
				
			}
			break;
		default:

			if (selectedItemIndex == 0) {
				
				break;
			}

			// The second space-separated word of the entry is the direction, so an entry whose
			// second word is East gives index 1. The index stays -1 when no direction matches.
			String[] cols = netGame.joinOptions[selectedItemIndex].split(" ");

			PacketBuffer buf = new PacketBuffer(1, 2, 1);

			buf.resetLengths();

			index = -1;

			String[] directions = GamePlayer.DIRECTION_NAMES;
			String direction = cols[1];

			for (i = 0; i < 4; ++i) {

				if (directions[i].equals(direction)) {

					index = i;
					break;
				}
			}

			// The request carries the seat index, the byte 2 and this user's name.
			buf.writeByte((byte) index);
			buf.writeByte((byte) 2);
			buf.writeString(netGame.app.chatLog.connection.self.name);

			ServerConnection connection = netGame.app.chatLog.connection;

			byte[] packet = PacketWriter.encodePacket(33,
				(byte) 7,
				connection.self.slot, buf);

			connection.sendPacket(packet);
		}
	}
}
