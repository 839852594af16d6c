/*
 * Provides a member scope whose only function is clone: a protected, open member with no type or
 * value parameters, returning the built-in Any of the containing class. The name is created once
 * in the static initializer and shared through getCloneName and the companion's getName.
 * computeDeclaredFunctions supplies the function list to the GivenFunctionsMemberScope base, which
 * receives the storage manager and containing class from the constructor.
 */
package builtins;

import annotations.Annotations;
import collections.CollectionsKt;
import descriptors.CallableMemberDescriptor;
import descriptors.ClassDescriptor;
import descriptors.DescriptorVisibilities;
import descriptors.Modality;
import descriptors.SourceElement;
import descriptorutil.DescriptorUtilsKt;
import impl.SimpleFunctionDescriptorImpl;
import internal.DefaultConstructorMarker;
import internal.Intrinsics;
import name.Name;
import scopes.GivenFunctionsMemberScope;
import storage.StorageManager;

import java.util.List;

public final class CloneFunctionsScope extends GivenFunctionsMemberScope {
   public static final CloneFunctionsScope.Companion Companion = new CloneFunctionsScope.Companion(null);
   private static final Name CLONE_NAME;

   public CloneFunctionsScope(StorageManager storageManager, ClassDescriptor containingClass) {
      super(checkParameters(storageManager, containingClass), containingClass);
   }

   /**
    * The parameter checks run inside the super call, which must be the constructor's first
    * statement.
    */
   private static StorageManager checkParameters(StorageManager storageManager, ClassDescriptor containingClass) {
      Intrinsics.checkNotNullParameter(storageManager, "storageManager");
      Intrinsics.checkNotNullParameter(containingClass, "containingClass");
      return storageManager;
   }

   @Override
   protected List computeDeclaredFunctions() {
      // The descriptor belongs to the containing class, has no annotations or source element, and
      // is a plain declaration rather than a synthesized or delegated member.
      SimpleFunctionDescriptorImpl functionDescriptor = SimpleFunctionDescriptorImpl.create(this.getContainingClass(), Annotations.Companion.getEMPTY(), CLONE_NAME, CallableMemberDescriptor.Kind.DECLARATION, SourceElement.NO_SOURCE);
      // Null extension receiver, the class itself as dispatch receiver, and empty type and value
      // parameter lists.
      functionDescriptor.initialize(null, this.getContainingClass().getThisAsReceiverParameter(), CollectionsKt.emptyList(), CollectionsKt.emptyList(), DescriptorUtilsKt.getBuiltIns(this.getContainingClass()).getAnyType(), Modality.OPEN, DescriptorVisibilities.PROTECTED);
      return CollectionsKt.listOf(functionDescriptor);
   }

   static {
      Name cloneName = Name.identifier("clone");
      Intrinsics.checkNotNullExpressionValue(cloneName, "identifier(\"clone\")");
      CLONE_NAME = cloneName;
   }

   public static final Name getCloneName() {
      return CLONE_NAME;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final Name getName() {
         return CloneFunctionsScope.getCloneName();
      }
   }
}
