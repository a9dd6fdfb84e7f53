/*
 * Routes one connection's traffic. Outgoing packets go straight to the sender callback, and
 * incoming bytes are decoded by packet id and passed to the handler registered for that id. The
 * constructor wires the input-action and server-side UI handler groups onto this instance, and
 * each group registers through registerHandler. The handler map is guarded by this object's
 * monitor. The player reference is a volatile field that world-bound handlers read.
 */
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToServerPackets;
import com.hypixel.hytale.server.core.io.handlers.IPacketHandler;
import com.hypixel.hytale.server.core.io.handlers.game.InputActionPacketHandler;
import com.hypixel.hytale.server.core.modules.ui.ServersideUIPacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.lang.foreign.MemorySegment;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A player's connection: packets to the player go to the connection's sender, and packets from
 * the player are decoded by id and handed to the handler registered for that id.
 */
public class PacketHandler implements IPacketHandler {
   @Nonnull
   private final Consumer<Packet> sender;
   @Nonnull
   private final Int2ObjectMap<Consumer<Packet>> handlers = new Int2ObjectOpenHashMap<>();
   @Nullable
   private volatile PlayerRef playerRef;

   public PacketHandler(@Nonnull Consumer<Packet> sender) {
      this.sender = sender;
      // The handler map already exists at this point because field initializers run before the
      // constructor body.
      new InputActionPacketHandler(this).registerHandlers();
      new ServersideUIPacketHandler(this).registerHandlers();
   }

   @Override
   public synchronized void registerHandler(int packetId, @Nonnull Consumer<Packet> handler) {
      this.handlers.put(packetId, handler);
   }

   @Nullable
   @Override
   public PlayerRef getPlayerRef() {
      return this.playerRef;
   }

   public void setPlayerRef(@Nullable PlayerRef playerRef) {
      this.playerRef = playerRef;
   }

   /**
    * Decodes the body of a packet received with the given id and handles it. An id the server
    * does not know throws.
    */
   public void handle(int packetId, @Nonnull MemorySegment body) {
      this.handle(ToServerPackets.decode(packetId, body));
   }

   /**
    * Returns whether a handler took the packet.
    */
   public boolean handle(@Nonnull Packet packet) {
      Consumer<Packet> handler;
      // The fastutil map is not thread-safe, so lookups share the lock with registerHandler.
      synchronized (this) {
         handler = this.handlers.get(packet.getId());
      }

      if (handler == null) {
         return false;
      } else {
         // Runs outside the lock, so a slow handler does not block other lookups or registrations.
         handler.accept(packet);
         return true;
      }
   }

   public void write(@Nonnull Packet packet) {
      this.sender.accept(packet);
   }

   /**
    * Sends the packet without keeping its encoded form for other players.
    */
   public void writeNoCache(@Nonnull Packet packet) {
      // Here both write and this method hand the packet to the same sender.
      this.sender.accept(packet);
   }
}
