/*
 * Stores block positions in one flat int list, three ints per position in x, y, z order. Reading a
 * position fills a vector the caller passes in, so no vector is allocated per read.
 */
package com.hypixel.hytale.builtin.adventure.worldevents.util;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * A list of block positions stored as packed ints, three per position.
 */
public class Vector3iList {
   /**
    * Position i takes up ints 3i, 3i+1 and 3i+2, so the length is always a multiple of three.
    */
   private final IntArrayList values = new IntArrayList();

   public void add(int x, int y, int z) {
      this.values.add(x);
      this.values.add(y);
      this.values.add(z);
   }

   /**
    * Replaces the contents with those of the other list.
    */
   public void copy(@Nonnull Vector3iList other) {
      this.values.clear();
      // Clearing first makes this a replace rather than an append.
      this.values.addAll(other.values);
   }

   /**
    * Writes the position at the index into the given vector and returns it.
    */
   @Nonnull
   public Vector3i get(int index, @Nonnull Vector3i target) {
      // Index 2 reads ints 6, 7 and 8 and returns the same target vector.
      return target.set(this.values.getInt(index * 3), this.values.getInt(index * 3 + 1), this.values.getInt(index * 3 + 2));
   }

   public void remove(int index) {
      // Removes ints 3i up to 3i+3, not including 3i+3, and later positions move down by one.
      this.values.removeElements(index * 3, index * 3 + 3);
   }

   public int size() {
      // Divides the int count by three. For example, 9 stored ints make 3 positions.
      return this.values.size() / 3;
   }

   public boolean empty() {
      return this.values.isEmpty();
   }
}
