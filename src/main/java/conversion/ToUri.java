/*
 * Singleton converter that casts its argument to String and parses it with android.net.Uri.parse.
 * A non-String input throws ClassCastException at the cast in invoke.
 */
package conversion;

import android.net.Uri;

import ie.l_2;

import je.o_2;
import je.p_2;

final class ToUri extends p_2 implements l_2 {

    public static final ToUri INSTANCE;

    static {
        INSTANCE = new ToUri();
    }

    public final Uri parse(String value) {
        o_2.i(value, "value");
        Uri uri = Uri.parse(value);
        o_2.h(uri, "parse(value)");
        return uri;
    }

    ToUri() {
        super(1);
    }

    @Override
    public Object invoke(Object input) {
        return this.parse(((String)input));
    }
}
