/*
 * Per-thread holder that creates a separate Random the first time each thread asks.
 */
package app.random;

import java.util.Random;

public final class ImplStorage extends ThreadLocal {
        ImplStorage() {
        }

        @Override
        protected Random initialValue() {
            return new Random();
        }
    }
