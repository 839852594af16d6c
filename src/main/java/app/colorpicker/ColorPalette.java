/*
 * Keeps three recent-color lists of four entries each, one per target, in static arrays shared by
 * the whole process. load reads all three lists from storage once. addColor pushes a color into a
 * list through ColorStore.addRecent, getColors hands out copies, and saveSlot writes one list
 * back. A color added with addColor stays in memory only until saveSlot is called for that target.
 */
package app.colorpicker;

import android.content.Context;

public abstract class ColorPalette {

	public enum ColorTarget { Line, Background, Shadow }

	/**
	 * Each array must hold exactly four entries, because getColors and ColorStore index 0 to 3;
	 * these defaults stay in place for any slot the stored file does not set.
	 */
	private static int[] lineColors = new int[] {0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000 };
	private static int[] backgroundColors = new int[] {0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000 };
	private static int[] shadowColors = new int[] {0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000 };

	public static boolean initialized = false;
	public static final void addColor(int color, ColorTarget target) {
		switch (target) {
		case Line:
			ColorStore.addRecent(lineColors, color);
			break;
		case Background:
			ColorStore.addRecent(backgroundColors, color);
			break;
		case Shadow:
			ColorStore.addRecent(shadowColors, color);
			break;
		}
	}

	public static void load(Context context) {
		// The flag is set before loading, so later calls skip loading even if a file failed to
		// parse.
		if (!initialized) {
			initialized = true;
			loadSlot(context, ColorTarget.Line);
			loadSlot(context, ColorTarget.Shadow);
			loadSlot(context, ColorTarget.Background);
		}
	}

	public static int[] getColors(ColorTarget target) {
		int[] arr = lineColors;
		switch (target) {
		case Line:
			arr = lineColors;
			break;
		case Background:
			arr = backgroundColors;
			break;
		case Shadow:
			arr = shadowColors;
			break;
		}
		int[] copy = new int[4];
		for (int i = 0; i < copy.length; i++) {
			copy[i] = arr[i];
		}
		return copy;
	}
	

	public static void loadSlot(Context context, ColorTarget target) {
		switch (target) {
		case Line:
			ColorStore.loadColors(context, "recentColorsLine.data", lineColors);
			break;
		case Background:
			ColorStore.loadColors(context, "recentColorsBackgrounds.data", backgroundColors);
			break;
		case Shadow:
			ColorStore.loadColors(context, "recentColorsShadow.data", shadowColors);
			break;
		}
	}

	public static void saveSlot(Context context, ColorTarget target) {
		switch (target) {
		case Line:
			ColorStore.saveColors(context, "recentColorsLine.data", lineColors);
			break;
		case Background:
			ColorStore.saveColors(context, "recentColorsBackgrounds.data", backgroundColors);
			break;
		case Shadow:
			ColorStore.saveColors(context, "recentColorsShadow.data", shadowColors);
			break;
		}
	}
}
