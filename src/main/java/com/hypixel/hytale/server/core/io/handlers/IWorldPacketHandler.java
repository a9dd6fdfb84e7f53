/*
 * Adapts a world-thread packet callback to the connection's plain handler. The registered consumer
 * resolves the player's entity reference, store and world, then queues the real handler on that
 * world.
 */
package com.hypixel.hytale.server.core.io.handlers;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Handles a packet on the thread of the world the player's entity is in.
 */
@FunctionalInterface
public interface IWorldPacketHandler<T extends Packet> {
   void accept(@Nonnull T packet, @Nonnull PlayerRef playerRef, @Nonnull Ref<EntityStore> ref, @Nonnull World world, @Nonnull Store<EntityStore> store);

   /**
    * Registers the handler for the packet id on the connection. A packet that arrives while the
    * player has no entity in a world is dropped; otherwise it is handled on the world's thread,
    * unless the entity has gone by then.
    */
   @SuppressWarnings("unchecked")
   static <T extends Packet> void registerHandler(@Nonnull IPacketHandler packetHandler, int packetId, @Nonnull IWorldPacketHandler<T> handler) {
      packetHandler.registerHandler(packetId, packet -> {
         PlayerRef playerRef = packetHandler.getPlayerRef();
         Ref<EntityStore> ref = playerRef != null ? playerRef.getReference() : null;
         // With no PlayerRef, or no valid reference yet, the packet is discarded without notice.
         if (ref != null && ref.isValid()) {
            Store<EntityStore> store = ref.getStore();
            World world = store.getExternalData().getWorld();
            world.execute(() -> {
               // Checked again because the entity can be removed between queuing and running on
               // the world thread.
               if (ref.isValid()) {
                  // The cast is unchecked, so a packet id registered with the wrong packet type
                  // fails only when the handler receives the packet.
                  handler.accept((T)packet, playerRef, ref, world, store);
               }
            });
         }
      });
   }
}
