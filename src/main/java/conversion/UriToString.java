/*
 * Singleton converter that works the other way from ToUri: it casts its argument to
 * android.net.Uri and returns the Uri's toString form. A non-Uri input throws ClassCastException
 * at the cast in invoke.
 */
package conversion;

import android.net.Uri;

import ie.l_2;

import je.o_2;
import je.p_2;

final class UriToString extends p_2 implements l_2 {

    public static final UriToString INSTANCE;

    static {
        INSTANCE = new UriToString();
    }

    public final String asString(Uri uri) {
        o_2.i(uri, "uri");
        String stringUri = uri.toString();
        o_2.h(stringUri, "uri.toString()");
        return stringUri;
    }

    UriToString() {
        super(1);
    }

    @Override
    public Object invoke(Object input) {
        return this.asString(((Uri)input));
    }
}
