/*
 * Abstract source of random ints with one process-wide instance. SHARED is chosen once by
 * PlatformSupport.current when the class initializes. DEFAULT is a serializable front that looks
 * up that instance on every call, so code can hold DEFAULT without depending on the platform
 * choice.
 */
package app.random;

import java.io.Serializable;

import platform.PlatformSupport;

import runtime.ConstructorMarker;

public abstract class RandomSource {
   public static final RandomSource.DefaultRandom DEFAULT = new RandomSource.DefaultRandom(null);
   private static final RandomSource SHARED;

   public static final RandomSource getInstance() {
      return SHARED;
   }

   public abstract int nextBits();

   public abstract int nextInt(int until);

   static {
      SHARED = PlatformSupport.current.defaultRandom();
   }

   // Delegates every call to the shared instance
   public static final class DefaultRandom extends RandomSource implements Serializable {

      /**
       * The marker argument is ignored; it only gives a public route to the private constructor.
       */
      public DefaultRandom(ConstructorMarker marker) {
         this();
      }

      private DefaultRandom() {
      }

      // Serialized as a placeholder that resolves back to DEFAULT
      private final Object writeReplace() {
         return RandomSource.DefaultRandom.SerializedDefault.INSTANCE;
      }

      @Override
      public int nextBits() {
         return RandomSource.getInstance().nextBits();
      }

      @Override
      public int nextInt(int until) {
         return RandomSource.getInstance().nextInt(until);
      }

      private static final class SerializedDefault implements Serializable {
         public static final RandomSource.DefaultRandom.SerializedDefault INSTANCE = new RandomSource.DefaultRandom.SerializedDefault();

         /**
          * Returning DEFAULT makes deserialized copies resolve to the same instance as DEFAULT.
          */
         private final Object readResolve() {
            return RandomSource.DEFAULT;
         }

         private SerializedDefault() {
         }
      }
   }
}
