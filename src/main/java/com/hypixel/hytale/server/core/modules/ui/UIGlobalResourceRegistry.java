/*
 * Registers global UI resource files through UIModule and tracks the results so they can be
 * enabled and unregistered as a group.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.function.consumer.BooleanConsumer;
import com.hypixel.hytale.registry.Registry;

import java.util.List;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UIGlobalResourceRegistry extends Registry<UIGlobalResourceRegistration> {
   public UIGlobalResourceRegistry(@Nonnull List<BooleanConsumer> registrations, @Nonnull BooleanSupplier precondition, String preconditionMessage) {
      super(registrations, precondition, preconditionMessage, UIGlobalResourceRegistration::new);
   }

   @Nullable
   public UIGlobalResourceRegistration registerGlobalResources(@Nonnull String filePath) {
      // The registry's own precondition is checked first, before the server-side Noesis UI
      // requirement is tested or the module is touched.
      this.checkPrecondition();
      UIModule.requireServersideNoesisUi();
      UIGlobalResourceRegistration registration = UIModule.require().registerGlobalResources(filePath);
      // A null result from the module is passed straight back; only a real registration is added
      // to this registry's tracked list.
      return registration == null ? null : this.register(registration);
   }
}
