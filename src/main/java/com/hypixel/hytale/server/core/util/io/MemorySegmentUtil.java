/*
 * Shared ValueLayout constants for reading and writing big-endian numbers at any byte offset of a
 * MemorySegment.
 */
package com.hypixel.hytale.server.core.util.io;

import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;

/**
 * Big-endian value layouts without alignment, for keys and values laid out byte by byte.
 */
public final class MemorySegmentUtil {
   /**
    * Unaligned, so offsets need not be multiples of the size. Big-endian, so comparing the bytes
    * of non-negative values in order matches their numeric order.
    */
   public static final ValueLayout.OfShort SHORT_BE = ValueLayout.JAVA_SHORT_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);
   public static final ValueLayout.OfInt INT_BE = ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);
   public static final ValueLayout.OfLong LONG_BE = ValueLayout.JAVA_LONG_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);

   private MemorySegmentUtil() {
   }
}
