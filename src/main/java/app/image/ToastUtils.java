/*
 * Builds a toast from a string resource and places it at the screen center; the caller still has
 * to show it.
 */
package app.image;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

public abstract class ToastUtils {
    public static Toast makeCenteredToast(Activity activity, int resourceId, int duration){
        Toast toast = Toast.makeText(activity, resourceId, duration);
        toast.setGravity(Gravity.CENTER, 0,0);
        return toast;
    }
}
