/*
 * Base class for Java plugins; it hands the init object to PluginBase, which does all the wiring.
 */
package com.hypixel.hytale.server.core.plugin;

import javax.annotation.Nonnull;

/**
 * A plugin written in Java, created by the plugin manager with its {@link JavaPluginInit}.
 */
public abstract class JavaPlugin extends PluginBase {
   protected JavaPlugin(@Nonnull JavaPluginInit init) {
      super(init);
   }
}
