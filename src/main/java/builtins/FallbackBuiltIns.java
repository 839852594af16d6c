/*
 * Holds one KotlinBuiltIns built eagerly when the class initializes, with its own lock-based
 * storage manager and the All platform-dependent declaration filter; getInstance and the companion
 * both return that same object.
 */
package builtins;

import corebuiltins.KotlinBuiltIns;
import deserialization.PlatformDependentDeclarationFilter;
import internal.DefaultConstructorMarker;
import storage.LockBasedStorageManager;

final class FallbackBuiltIns extends KotlinBuiltIns {
   private static final KotlinBuiltIns instance;
   public static final FallbackBuiltIns.Companion Companion = new FallbackBuiltIns.Companion(null);

   @Override
   protected PlatformDependentDeclarationFilter.All getPlatformDependentDeclarationFilter() {
      return PlatformDependentDeclarationFilter.All.INSTANCE;
   }

   private FallbackBuiltIns() {
      super(new LockBasedStorageManager("FallbackBuiltIns"));
      // Creating the module in the constructor means the shared instance is complete before any
      // getInstance call can return it.
      this.createBuiltInsModule(true);
   }

   static {
      instance = new FallbackBuiltIns();
   }

   public static final KotlinBuiltIns getInstance() {
      return instance;
   }

   public static final class Companion {
      public final KotlinBuiltIns getInstance() {
         return FallbackBuiltIns.getInstance();
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
