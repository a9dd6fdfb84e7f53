package com.hypixel.hytale.server.core.modules.interaction;

/**
 * The stand-in for a client when an entity that no player controls runs interaction chains: the
 * server itself plays the client's part of each interaction. It keeps no state of its own.
 */
public class InteractionSimulationHandler {
}
