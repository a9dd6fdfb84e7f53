/*
 * Page surface that adds a ServersidePageLifetime to the id and optional XAML path that UISurface
 * keeps. The three shorter constructors fill in CanDismiss and/or a null XAML path, then delegate
 * to the full one.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.protocol.packets.interface_.ServersidePageLifetime;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class UIPage extends UISurface {
    @Nonnull
    private ServersidePageLifetime lifetime = ServersidePageLifetime.CanDismiss;

    protected UIPage(@Nonnull String id) {
        this(id, null, ServersidePageLifetime.CanDismiss);
    }

    protected UIPage(@Nonnull String id, @Nullable String xamlFilePath) {
        this(id, xamlFilePath, ServersidePageLifetime.CanDismiss);
    }

    protected UIPage(@Nonnull String id, @Nonnull ServersidePageLifetime lifetime) {
        this(id, null, lifetime);
    }

    /**
     * Only constructor that sets the lifetime; no setter exists, so it stays fixed for the page's
     * life.
     */
    protected UIPage(@Nonnull String id, @Nullable String xamlFilePath, @Nonnull ServersidePageLifetime lifetime) {
        super(id, xamlFilePath);
        this.lifetime = lifetime;
    }

    @Nonnull
    public ServersidePageLifetime getLifetime() {
        return this.lifetime;
    }
}
