/*
 * Lets a server value produce the protocol object it is sent as.
 */
package com.hypixel.hytale.server.core.io;

import javax.annotation.Nonnull;

/**
 * A server-side value that can be sent to clients as its protocol counterpart {@code T}.
 */
public interface NetworkSerializable<T> {
   @Nonnull
   T toPacket();
}
