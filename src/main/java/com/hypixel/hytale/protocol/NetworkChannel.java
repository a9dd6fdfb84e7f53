/*
 * Names the two streams a packet can be sent on.
 */
package com.hypixel.hytale.protocol;

/**
 * The connection stream a packet travels on. Chunk data has its own stream so it cannot hold up
 * the rest.
 */
public enum NetworkChannel {
   Default,
   Chunks;
}
