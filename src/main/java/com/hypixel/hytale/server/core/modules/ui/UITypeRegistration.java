/*
 * Registration handle that carries the name of a UI view-model type; the enabled check and the
 * unregister callback are handed to the Registration base class.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.registry.Registration;

import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;

public class UITypeRegistration extends Registration {
    @Nonnull
    private final String typeName;

    public UITypeRegistration(@Nonnull String typeName,
                              @Nonnull BooleanSupplier isEnabled,
                              @Nonnull Runnable unregister) {
        super(isEnabled, unregister);
        this.typeName = typeName;
    }

    /**
     * Copies only the type name from the given registration; the enabled check and the unregister
     * callback come from the new arguments.
     */
    public UITypeRegistration(@Nonnull UITypeRegistration registration,
                              @Nonnull BooleanSupplier isEnabled,
                              @Nonnull Runnable unregister) {
        this(registration.typeName, isEnabled, unregister);
    }

    @Nonnull
    public String getTypeName() {
        return this.typeName;
    }

    @Nonnull
    @Override
    public String toString() {
        return "UITypeRegistration{typeName=" + this.typeName + ", " + super.toString() + "}";
    }
}
