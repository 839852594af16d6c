/*
 * Converts density-independent pixels to device pixels and maps the configured screen-size class
 * to a small group number.
 */
package app.media;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;

abstract public class DisplayUtils {
	
	// Returns 3 for large and bigger screens, 2 for normal, 1 for small, 0 otherwise
	public static int getScreenSizeGroup(Context context) {
		// The size bits are masked out of screenLayout and compared one class at a time, and the
		// last test catches classes above large, such as xlarge.
		if ((context.getResources().getConfiguration().screenLayout & 
    			  Configuration.SCREENLAYOUT_SIZE_MASK) == 
    			  Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return 3;
		} else if ((context.getResources().getConfiguration().screenLayout & 
				  Configuration.SCREENLAYOUT_SIZE_MASK) == 
				  Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			return 2;
		} else if ((context.getResources().getConfiguration().screenLayout & 
				  Configuration.SCREENLAYOUT_SIZE_MASK) == 
				  Configuration.SCREENLAYOUT_SIZE_SMALL) {
			return 1;
		} else if ((context.getResources().getConfiguration().screenLayout & 
				  Configuration.SCREENLAYOUT_SIZE_MASK) > 
				  Configuration.SCREENLAYOUT_SIZE_LARGE) {
				return 3;
		} else {
			return 0;
		}
	}

	public static int dpToPx(Context context, int dp) {
	    float density = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before the int cast rounds to nearest for positive values: 3 dp at density
	    // 1.5 is 4.5, plus 0.5 gives 5, where a plain cast would give 4.
	    return (int) (dp * density + 0.5);
	}
	
	public static float dpToPxPrecise(Context context, float dpValue) {
	   DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	   // Unlike dpToPx, this keeps the unrounded float result.
	   return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics);
	}

	
}
