/*
 * Contract for an encodable message: callers size a buffer with computeSize, then call serialize,
 * which returns the bytes written.
 */
package com.hypixel.hytale.protocol;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;

/**
 * A message with its own id that encodes itself into a segment. computeSize() gives the exact
 * number of bytes serialize writes.
 */
public interface Packet {
   int getId();

   @Nonnull
   NetworkChannel getChannel();

   int serialize(@Nonnull MemorySegment mem, int offset);

   int computeSize();
}
