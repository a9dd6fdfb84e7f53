/*
 * Wraps an int level in a comparable record so that competing registrations can be sorted. before
 * and after return new priorities shifted down or up from this one, and DEFAULT sits at level
 * zero.
 */
package com.hypixel.hytale.codec.lookup;

import javax.annotation.Nonnull;

/**
 * Orders registrations that compete, such as two ids registered for one class: the lower level
 * comes first.
 */
public record Priority(int level) implements Comparable<Priority> {
   public static final Priority DEFAULT = new Priority(0);

   /**
    * A priority that comes the given number of steps before this one.
    */
   @Nonnull
   public Priority before(int steps) {
      // For example, DEFAULT.before(2) has level -2, so it sorts ahead of DEFAULT.
      return new Priority(this.level - steps);
   }

   /**
    * A priority that comes the given number of steps after this one.
    */
   @Nonnull
   public Priority after(int steps) {
      return new Priority(this.level + steps);
   }

   @Override
   public int compareTo(@Nonnull Priority other) {
      return Integer.compare(this.level, other.level);
   }
}
