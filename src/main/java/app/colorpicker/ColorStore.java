/*
 * Maintains and persists four-slot recent-color lists. addRecent adds a color unless
 * isSimilarColor finds a near match already in the list. loadColors and saveColors move a list to
 * and from an XML properties file in the app storage directory, keyed by slot index. Both I/O
 * methods print and swallow any exception, so the array keeps whatever had been applied before it.
 */
package app.colorpicker;

import android.content.Context;
import android.graphics.Color;

import storage.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

abstract public class ColorStore {

	/**
	 * Example: for [A, B, C, D] and a new color E with no near match, the list becomes [B, C, D,
	 * E], so index 0 always holds the oldest entry.
	 */
	public static final void addRecent(int[] arrayColor, int color) {
		boolean containsColor = false;
		for (int i = 0; i < 4; i++) {
			if (isSimilarColor(color, arrayColor[i])) {
				containsColor = true;
				break;
			}
		}
		if (!containsColor) {
			// Drop the oldest entry and append the new color at the end
			for (int i = 0; i < 3; i++) {
				arrayColor[i] = arrayColor[i + 1];
			}
			arrayColor[3] = color;
		}
	}

	public static boolean isSimilarColor(int color1, int color2) {
		int alpha1 = Color.alpha(color1);
		int red1 = Color.red(color1);
		int blue1 = Color.blue(color1);
		int green1 = Color.green(color1);
		int alpha2 = Color.alpha(color2);
		int red2 = Color.red(color2);
		int blue2 = Color.blue(color2);
		int green2 = Color.green(color2);

		int alpha = Math.abs(alpha1 - alpha2);
		int red = Math.abs(red1 - red2);
		int green = Math.abs(green1 - green2);
		int blue = Math.abs(blue1 - blue2);

		// Every channel must differ by at most 2: 0xFF808080 and 0xFF828080 differ by 2 in red and
		// count as similar, while 0xFF838080 does not.
		if (blue > 2 | green > 2 | red > 2 | alpha > 2) {
			return false;
		}
		return true;
	}


	public static void loadColors(Context context, String fileName, int[] arr) {
		File file = new File(StoragePaths.getStorageDir(context), fileName);
		Properties properties = new Properties();
		if (file.exists()) {
			try {
				properties.loadFromXML(new FileInputStream(file));

				Enumeration<?> enumeration = properties.propertyNames();
				while (enumeration.hasMoreElements()) {
					String key = (String) enumeration.nextElement();
					// Values are the signed decimal form written by saveColors, so opaque colors
					// read as negative numbers; a key outside 0 to 3 throws, and the catch absorbs
					// it after earlier keys were applied.
					int value = Integer.parseInt(properties.getProperty(key));
					arr[Integer.parseInt(key)] = value;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void saveColors(Context context, String fileName, int[] arr) {
		try {
			String dir = StoragePaths.getStorageDir(context);
			File file = new File(dir);
			file.mkdirs();

			file = new File(dir, fileName);
			if (file.exists()) {
				file.delete();
				file = new File(dir, fileName);
			}

			Properties properties = new Properties();
			for (int i = 0; i < 4; i++) {
				properties.put(String.valueOf(i), String.valueOf(arr[i]));
			}

			try (OutputStream out = new FileOutputStream(file)) {
				properties.storeToXML(out, null);
				out.flush();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
