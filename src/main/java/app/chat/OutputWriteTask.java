/*
 * Writes outgoing bytes off the UI thread. Only the first byte array passed to execute is written,
 * while holding the connection's monitor so writes do not interleave. On failure it drops the
 * reader thread reference and stops the keep-alive thread by clearing its running flag and
 * interrupting its sleep.
 */
package app.chat;

import android.os.AsyncTask;

public final class OutputWriteTask extends AsyncTask {

    public final ServerConnection connection;

    public OutputWriteTask(ServerConnection serverConnection) {

        connection = serverConnection;

    }

    @Override
    public final Object doInBackground(Object[] params) {

        byte[][] chunks = (byte[][]) params;

        synchronized (connection) {

            try {
                connection.output.write(chunks[0]);
            } catch (Exception e) {

                System.out.println("GB on output.");

                if (connection.thread != null) {
                    connection.thread = null;
                }

                if (connection.heartbeat != null) {

                    KeepAliveThread thread = connection.heartbeat;

                    thread.running = false;
                    thread.interrupt();

                    connection.heartbeat = null;
                }

            }

        }

        return null;
    }

}
