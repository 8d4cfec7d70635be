/*
 * Rebuilds a packet in the buffer by writing every byte, then every int, then every string, each
 * in array order. Handlers reading the buffer then meet the same typed values as in a frame read
 * from the socket. A JSONException from a non-numeric entry propagates and can leave the buffer
 * partly filled.
 */
package app.codec;

import app.cards.PacketBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills a PacketBuffer from the JSON image of a packet: the "bytes", "ints" and "strings" arrays
 * (a missing one counts as empty).
 */
public final class JsonCodec {

	public static void decode(JSONObject object, PacketBuffer buffer) throws JSONException {

		buffer.resetLengths();

		JSONArray bytes = object.optJSONArray("bytes");
		if (bytes != null) {
			for (int i = 0; i < bytes.length(); i++) {
				// The int is cut to its low eight bits, so 200 is stored as -56.
				buffer.writeByte((byte) bytes.getInt(i));
			}
		}

		JSONArray ints = object.optJSONArray("ints");
		if (ints != null) {
			for (int i = 0; i < ints.length(); i++) {
				buffer.writeInt(ints.getInt(i));
			}
		}

		JSONArray strings = object.optJSONArray("strings");
		if (strings != null) {
			for (int i = 0; i < strings.length(); i++) {
				buffer.writeString(strings.getString(i));
			}
		}

		// Read positions are reset after writing, so reading starts at the first value of each
		// kind.
		buffer.resetReadPositions();
	}
}
