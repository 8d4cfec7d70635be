/*
 * Keeps a process-wide registry of Channel records keyed by their integer index, with lookup by id
 * or name and a reset that empties it. Creation, registration, reset and name search synchronize
 * on channelsById, while getById reads without that lock. Each lookup that finds a record, and
 * each registration, sets lastAccess to the current time.
 */
package app.chat;

import app.cards.TimedRecord;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Channel extends TimedRecord {

  public static final ConcurrentHashMap channelsById = new ConcurrentHashMap();

  public PlayerList presence = null;
  public byte slot = -1;
  public short privilege = 0;


  public static Channel getOrCreate(String name, int id) {
    synchronized (channelsById) {
      // A known id wins over the arguments, so the stored record comes back even when the name
      // differs or is null.
      if (channelsById.containsKey(id)) {
        return getById(id);
      }

      // A new entry needs a non-null name and an id of at least zero; otherwise null is returned
      // and nothing is stored.
      if (name == null) return null;
      if (id < 0) return null;

      Channel channel = new Channel();
      channel.index = id;
      channel.name = name;

      channelsById.put(id, channel);
      return channel;
    }
  }

  public static void register(Channel channel) {
    synchronized (channelsById) {
      if (channelsById.contains(channel.index)) {
        channelsById.remove(channel.index);
      }

      channelsById.put(channel.index, channel);
      channel.lastAccess = System.currentTimeMillis();
    }
  }

  public static void reset() {
    synchronized (channelsById) {
      for (Object entry : channelsById.entrySet()) {
        Channel channel = (Channel) ((Map.Entry) entry).getValue();
        if (channel != null)
          channel.presence = null;
      }
      channelsById.clear();
    }
  }

  public static Channel getById(int id) {
    Channel channel = (Channel) channelsById.get(id);
    if (channel == null)
      return null;
    channel.lastAccess = System.currentTimeMillis();
    return channel;
  }

  public static Channel getByName(String name) {
    if (name == null)
      return null;

    synchronized (channelsById) {
      for (Object entry : channelsById.entrySet()) {
        Channel channel = (Channel) ((Map.Entry) entry).getValue();
        // Linear scan in which the first match in map iteration order wins.
        if (channel.name.equals(name)) {
          channel.lastAccess = System.currentTimeMillis();
          return channel;
        }
      }
    }
    return null;
  }

  @Override
  public String toString() {
    String status = "";

    if (presence == null) {
      status = "(Free)";
    } else {
      // Modes other than 1 and 2 leave the status empty; index 3, name "x" and no presence give
      // "[3] x (Free)".
      switch (presence.mode) {
        case 1:
          status = "(Waiting)";
          break;
        case 2:
          status = "(Busy)";
          break;
      }
    }

    return "[" + index + "] " + name + " " + status;
  }
}
