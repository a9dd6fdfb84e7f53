/*
 * Holds an entity's name colour and a flag that is set whenever the colour actually changes; a
 * reader clears the flag with consumeColorOutdated. A clone keeps the colour but not the flag.
 */
package com.hypixel.hytale.server.core.entity.nameplate;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The colour of the name shown above an entity. A colour change is flagged until consumed, so the
 * player list is rebroadcast once per change.
 */
public class Nameplate implements Component<EntityStore> {
   @Nullable
   private NameColor color;
   private boolean colorOutdated;

   @Nonnull
   public static ComponentType<EntityStore, Nameplate> getComponentType() {
      return EntityModule.get().getNameplateComponentType();
   }

   @Nullable
   public NameColor getColor() {
      return this.color;
   }

   public void setColor(@Nullable NameColor color) {
      // Compared by reference; setting the same colour again leaves the flag as it was.
      if (this.color != color) {
         this.color = color;
         this.colorOutdated = true;
      }
   }

   /**
    * Read-and-clear: true at most once per colour change.
    */
   public boolean consumeColorOutdated() {
      boolean outdated = this.colorOutdated;
      this.colorOutdated = false;
      return outdated;
   }

   @Nonnull
   @Override
   public Nameplate clone() {
      Nameplate copy = new Nameplate();
      // A fresh copy starts with the flag false, so it reports no pending change.
      copy.color = this.color;
      return copy;
   }
}
