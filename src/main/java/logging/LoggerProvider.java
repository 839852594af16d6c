/*
 * Callback contract that receives a Context and the ErrorLogger to install with it.
 */
package logging;

import android.content.Context;

public interface LoggerProvider {
    void install(Context context, ErrorLogger logger);
}
