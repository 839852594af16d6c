/*
 * RandomBase that hands each calling thread its own Random from ImplStorage, so threads never
 * share one generator instance.
 */
package app.random;

import java.util.Random;

public final class PlatformRandom extends RandomBase {
    // One Random instance per thread
    private final ImplStorage implStorage = new ImplStorage();

    @Override
    public Random getRandom() {
        return (Random) this.implStorage.get();
    }
}
