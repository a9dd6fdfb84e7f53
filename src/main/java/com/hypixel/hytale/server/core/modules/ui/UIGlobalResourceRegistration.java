/*
 * Ties the file path of a global UI resource to the enable check and unregister callback inherited
 * from Registration. The second constructor reuses an existing registration's path while supplying
 * fresh hooks.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.registry.Registration;

import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;

public class UIGlobalResourceRegistration extends Registration {
   @Nonnull
   private final String filePath;

   public UIGlobalResourceRegistration(@Nonnull String filePath, @Nonnull BooleanSupplier isEnabled, @Nonnull Runnable unregister) {
      super(isEnabled, unregister);
      this.filePath = filePath;
   }

   public UIGlobalResourceRegistration(@Nonnull UIGlobalResourceRegistration registration, @Nonnull BooleanSupplier isEnabled, @Nonnull Runnable unregister) {
      this(registration.filePath, isEnabled, unregister);
   }

   @Nonnull
   public String getFilePath() {
      return this.filePath;
   }

   @Nonnull
   @Override
   public String toString() {
      // The path is printed before the base class's own description, so both parts appear in logs.
      return "UIGlobalResourceRegistration{filePath=" + this.filePath + ", " + super.toString() + "}";
   }
}
