/*
 * Tests an int for membership in a set; an empty set makes it false for every value.
 */
package com.hypixel.hytale.builtin.worldgen.util.condition;

import com.hypixel.hytale.procedurallib.condition.IIntCondition;

import it.unimi.dsi.fastutil.ints.IntSet;

import javax.annotation.Nonnull;

/**
 * True for the values in the set, such as a list of biome ids.
 */
public record HashSetIntCondition(@Nonnull IntSet set) implements IIntCondition {
   @Override
   public boolean eval(int value) {
      return this.set.contains(value);
   }
}
