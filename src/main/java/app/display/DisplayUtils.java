/*
 * Static drawing and file helpers: a filled triangle path, a dp-to-pixel conversion, and
 * whole-file save and load under the external storage root.
 */
package app.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DisplayUtils {

	/**
	 * Fills the triangle (x, y), (x + dx1, y + dy1), (x + dx2, y + dy2) with the given paint.
	 */
	public static void fillTriangle(Canvas canvas, int x, int y, int dx1, int dy1, int dx2, int dy2, Paint paint) {

		Path path = new Path();

		path.moveTo(x, y);
		path.lineTo(x + dx1, y + dy1);
		path.lineTo(x + dx2, y + dy2);
		path.close();

		canvas.drawPath(path, paint);
	}

	public static int dpToPx(float dp, Context context) {

		// The result is rounded to the nearest pixel: 10 dp at density 2.625 gives 26.25, so 26
		// px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Writes the bytes to name in the folder dir under the external storage, creating the folder.
	 */
	public static void saveFile(String dir, String name, byte[] data) throws IOException {

		// dir is appended to the storage path as text, so it needs its own leading separator, as
		// in "/saves".
		File folder = new File(Environment.getExternalStorageDirectory() + dir);
		// The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
		// constructor throws instead.
		folder.mkdirs();

		FileOutputStream out = new FileOutputStream(new File(folder, name));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static byte[] loadFile(String dir, String name) throws IOException {

		File file = new File(Environment.getExternalStorageDirectory() + dir, name);
		// The array is sized from the file's length at this moment. A missing file gives length 0,
		// and then the FileInputStream constructor throws FileNotFoundException. A file that
		// shrinks makes readFully throw EOFException.
		byte[] data = new byte[(int) file.length()];

		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}

		return data;
	}
}
