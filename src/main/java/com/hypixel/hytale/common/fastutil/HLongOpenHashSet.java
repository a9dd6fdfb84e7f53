/*
 * Subclasses fastutil's LongOpenHashSet, adding nothing but a no-argument constructor.
 */
package com.hypixel.hytale.common.fastutil;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

/**
 * The project's open-addressing set of primitive longs (such as chunk indexes).
 */
public class HLongOpenHashSet extends LongOpenHashSet {
   public HLongOpenHashSet() {
   }
}
