/*
 * Stores warps in a universe-level resource and exposes the map for reading and changing; callers
 * that change it must call saveWarps to write it out. The resource is rebuilt through its codec,
 * which keys each warp by its lower-cased id, so lookups must lower-case the id too.
 */
package com.hypixel.hytale.builtin.teleport;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.resources.UniverseResourceType;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Warps: the server's named teleport destinations, kept as the universe resource "Warps" and saved on each change.
 */
public class TeleportPlugin extends JavaPlugin {
   private static TeleportPlugin instance;
   /**
    * Supplies the resource's name, its codec and an empty Warps for when nothing is stored yet.
    */
   private final UniverseResourceType<TeleportPlugin.Warps> warpsResourceType = new UniverseResourceType<>("Warps", TeleportPlugin.Warps.CODEC, TeleportPlugin.Warps::new);

   public TeleportPlugin(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static TeleportPlugin get() {
      return instance;
   }

   /**
    * The warps by lower-cased id.
    */
   @Nonnull
   public Map<String, Warp> getWarps() {
      // Returns the live concurrent map, so puts and removes here change the stored warps
      // directly.
      return Universe.get().getResource(this.warpsResourceType).warps;
   }

   public void saveWarps() {
      // Writes the resource out; changes made through getWarps are not saved until this runs.
      Universe.get().flushResource(this.warpsResourceType);
   }

   /**
    * Removes this very warp (not another of the same id) and saves; returns whether it was there.
    */
   public boolean removeWarp(@Nonnull Warp warp) {
      // Locale.ROOT gives the same key on every server locale, matching how the codec keys warps.
      // For example, a warp with id Spawn is removed under the key spawn, and only if that key
      // maps to this same object.
      boolean removed = this.getWarps().remove(warp.getId().toLowerCase(Locale.ROOT), warp);
      if (removed) {
         this.saveWarps();
      }

      return removed;
   }

   /**
    * The stored form of the warps.
    */
   public static class Warps {
      public static final BuilderCodec<TeleportPlugin.Warps> CODEC = BuilderCodec.builder(TeleportPlugin.Warps.class, TeleportPlugin.Warps::new)
         .append(
            new KeyedCodec<>("Warps", new ArrayCodec<>(Warp.CODEC, Warp[]::new)),
            (warps, array) -> {
               // Clears first, so decoding into an existing Warps replaces its contents instead of
               // merging.
               warps.warps.clear();
               if (array != null) {
                  for (Warp warp : array) {
                     // Null entries are skipped, and of two warps whose ids differ only in case,
                     // the later one keeps the key.
                     if (warp != null) {
                        warps.warps.put(warp.getId().toLowerCase(Locale.ROOT), warp);
                     }
                  }
               }
            },
            warps -> warps.warps.values().toArray(Warp[]::new)
         )
         .add()
         .build();
      private final Map<String, Warp> warps = new ConcurrentHashMap<>();
   }
}
