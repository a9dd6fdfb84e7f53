/*
 * Keeps a table from packet id to decoder for every packet the client may send and uses it to turn
 * incoming bodies into packets. The table is filled once in the static initializer and afterwards
 * only read by decode. A body whose id has no entry is rejected with a ProtocolException, so
 * decode never returns null.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.packets.interaction.Dismount;
import com.hypixel.hytale.protocol.packets.interaction.StartInteractionChain;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageEvent;
import com.hypixel.hytale.protocol.packets.interface_.InvokeServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.NotifyServersideUIPropertyChanged;
import com.hypixel.hytale.protocol.packets.player.ClientInputAction;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.lang.foreign.MemorySegment;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * The packets the client may send, by id: the network side turns a packet's body bytes into the
 * packet here.
 */
public final class ToServerPackets {
   /**
    * Keyed by each packet's PACKET_ID; if two classes shared an id, put would keep only the later
    * one.
    */
   private static final Int2ObjectMap<Function<MemorySegment, ToServerPacket>> DECODERS = new Int2ObjectOpenHashMap<>();

   static {
      DECODERS.put(ClientInputAction.PACKET_ID, ClientInputAction::toObject);
      DECODERS.put(NotifyServersideUIPropertyChanged.PACKET_ID, NotifyServersideUIPropertyChanged::toObject);
      DECODERS.put(Dismount.PACKET_ID, Dismount::toObject);
      DECODERS.put(StartInteractionChain.PACKET_ID, StartInteractionChain::toObject);
      DECODERS.put(InvokeServersideUICommand.PACKET_ID, InvokeServersideUICommand::toObject);
      DECODERS.put(CustomPageEvent.PACKET_ID, CustomPageEvent::toObject);
   }

   private ToServerPackets() {
   }

   /**
    * Decodes the body of the packet with the given id, which starts at offset 0 of mem.
    */
   @Nonnull
   public static ToServerPacket decode(int packetId, @Nonnull MemorySegment mem) {
      // A primitive-int lookup, so the id is not boxed; a missing key yields null.
      Function<MemorySegment, ToServerPacket> decoder = DECODERS.get(packetId);
      if (decoder == null) {
         throw ProtocolException.unknownPacketId(packetId);
      }

      return decoder.apply(mem);
   }
}
