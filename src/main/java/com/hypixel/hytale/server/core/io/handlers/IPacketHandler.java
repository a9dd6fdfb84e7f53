package com.hypixel.hytale.server.core.io.handlers;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One player's connection as the packet handlers see it: the handlers for the packets it receives,
 * by packet id, and the player it belongs to.
 */
public interface IPacketHandler {
   /**
    * Replaces any handler registered before for the id.
    */
   void registerHandler(int packetId, @Nonnull Consumer<Packet> handler);

   /**
    * Null until the player has joined.
    */
   @Nullable
   PlayerRef getPlayerRef();
}
