/*
 * Keeps up to twelve slots in parallel arrays, with count giving how many leading slots are in
 * use, plus a mode limited to 0, 1 or 2.
 */
package app.chat;

public final class PlayerList {
    public final int key;
    
    public byte type = -1;
    public byte count = 0;
    public byte cursor = 0;
    
    final public byte[] kinds = new byte[12];
    final public Channel[] items = new Channel[12];
    final public byte[] flags = new byte[12];
    final public String[] labels = new String[12];
    
    public byte mode = 0;

    public PlayerList(int key) {
        this.key = key;
    }

    public final byte countFilled() {
        byte result = 0;
        synchronized (items) {
            // count must stay at most 12, the array length, or the loop runs past the arrays.
            for (byte i = 0; i < count; ++i) {
                if (items[i] != null) ++result;
            }
        }
        return result;
    }

    public final void setMode(byte mode) {
        if (mode != 0 && mode != 1 && mode != 2) return;
        this.mode = mode;
    }
}
