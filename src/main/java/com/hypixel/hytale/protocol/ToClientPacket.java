package com.hypixel.hytale.protocol;

/**
 * Marks a packet the server sends to the client.
 */
public interface ToClientPacket extends Packet {
}
