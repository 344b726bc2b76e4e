/*
 * Classifies image files by their name suffix and writes bitmaps as PNG files under a subfolder of
 * the app's internal files directory.
 */
package app.printing;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapFiles {
	public static boolean isPngFile(File candidate) {
		return candidate.getName().toLowerCase().endsWith(".png");
	}

	public static boolean isCutFile(File candidate) {
		// A name ending in "-cut.png" also passes isPngFile, so callers that need to tell the two
		// apart must check this first.
		return candidate.getName().toLowerCase().endsWith("-cut.png");
	}

	public static void saveBitmap(Context context, Bitmap bmp, String filename, String folder) {
		// create new folder, if needed
		File parent = new File(context.getFilesDir(),folder);
		if (!parent.exists()) {
			// If the folder cannot be created, the method returns without writing anything and
			// gives the caller no signal.
			if (!parent.mkdirs()) {
				return;
			}
		}

		File file = new File(parent, filename);
		FileOutputStream out = null;
		try {
			// Opening with append false overwrites any existing file of the same name.
			out = new FileOutputStream(file, false);	// false = this is not an append!
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (Exception e) {
			// Failures are only printed, so the caller cannot tell a failed save from a successful
			// one.
			e.printStackTrace();
		} finally {
			if (out!=null) 
			try {
				out.close();
			} catch (Exception e) {}
		}
	}
}
