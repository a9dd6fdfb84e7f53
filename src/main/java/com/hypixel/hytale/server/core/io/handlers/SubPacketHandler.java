/*
 * Groups handler registrations that a connection installs at once.
 */
package com.hypixel.hytale.server.core.io.handlers;

/**
 * A group of packet handlers for one connection, registered together on its packet handler.
 */
public interface SubPacketHandler {
   void registerHandlers();
}
