/*
 * Startup hook that loads the saved recent-color palettes once, using the given context.
 */
package app.colorpicker;

import android.content.Context;

abstract public class BackgroundTasks {
	public static void init(Context context) {
		ColorPalette.load(context);
	}
}
