/*
 * Background loop that, every 30 seconds, sends a small packet carrying the int 6 and then removes
 * channels from Channel.channelsById that have not been accessed for at least 600 seconds and are
 * in neither the room cache nor the game roster. It runs until running is cleared and the thread
 * is interrupted, as OutputWriteTask does after a failed write.
 */
package app.chat;

import app.cards.PacketWriter;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class KeepAliveThread extends Thread {

    public volatile boolean running;
    public ServerConnection connection;

    public KeepAliveThread(ServerConnection serverConnection) {

        running = true;
        connection = serverConnection;
    }

    @Override
    public final void run() {

        ConcurrentHashMap channelTable;

        while (running) {

            if (connection != null) {

                byte[] payload = null;

                try {

                    PacketWriter writer = PacketWriter.newWriter(4);

                    writer.writeInt(6);

                    payload = writer.buffer.toByteArray();

                } catch (IOException e) {
                }

                connection.sendPacket(payload);
            }

            channelTable = Channel.channelsById;

            synchronized (channelTable) {

                for (Map.Entry entry : (Set<Map.Entry>) channelTable.entrySet()) {

                    Channel ch = (Channel) entry.getValue();

                    // Example: a lastAccess 700000 ms ago gives 700 seconds, which is not under
                    // 600, so that channel is checked for removal.
                    int deltaSec = (int) ((System.currentTimeMillis() - ch.lastAccess) / 1000);

                    if (deltaSec < 600) {
                        continue;
                    }

                    try {

                        ServerConnection conn = connection;
                        // Stops the scan if the connection was dropped while it ran.
                        if (conn == null) break;

                        if (conn.room.getCachedPlayer(ch.index) == null
                                && !connection.gameRoster.hasMember(ch.index)) {

                            // Removing from a ConcurrentHashMap while iterating its entry set is
                            // allowed, because its iterators are weakly consistent.
                            Channel.channelsById.remove(ch.index);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            try {

                Thread.sleep(30000L);

            } catch (InterruptedException e) {
                // An interrupt ends the loop at once instead of waiting out the sleep.
                break;
            }
        }
    }

}
