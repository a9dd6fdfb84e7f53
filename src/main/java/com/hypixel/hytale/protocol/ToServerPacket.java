package com.hypixel.hytale.protocol;

/**
 * Marks a packet the client sends to the server; ToServerPackets decodes these by id.
 */
public interface ToServerPacket extends Packet {
}
