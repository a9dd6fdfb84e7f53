/*
 * Immutable: append and alternateOriginal return new instances that share the resource, so
 * branches taken from one parent never see each other's suffixes. Identity is the full seed text
 * alone; original and resource take no part in equals or hashCode.
 */
package com.hypixel.hytale.procedurallib.json;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A seed named by text: an original name followed by the suffixes appended on the way down a
 * build. Its hash (the text's) seeds what is built under it, so equal paths give equal results.
 */
public final class SeedString<T extends SeedResource> {
   @Nonnull
   private final String original;
   /**
    * Always starts with original; alternateOriginal relies on that prefix to cut off the path of
    * suffixes.
    */
   @Nonnull
   private final String seed;
   @Nonnull
   private final T resource;

   public SeedString(@Nonnull String original, @Nonnull T resource) {
      this(original, original, resource);
   }

   private SeedString(@Nonnull String original, @Nonnull String seed, @Nonnull T resource) {
      this.original = original;
      this.seed = seed;
      this.resource = resource;
   }

   @Nonnull
   public SeedString<T> append(@Nonnull String suffix) {
      return new SeedString<>(this.original, this.seed + suffix, this.resource);
   }

   /**
    * The same path of suffixes under an alternate original name (the original followed by
    * {@code suffix}), so each alternate seeds its own values.
    */
   @Nonnull
   public SeedString<T> alternateOriginal(@Nonnull String suffix) {
      String original = this.original + suffix;
      // Original "a" with seed "a.x.y" and suffix "2" gives original "a2" and seed "a2.x.y",
      // keeping the path while changing the root.
      return new SeedString<>(original, original + this.seed.substring(this.original.length()), this.resource);
   }

   @Nonnull
   public T get() {
      return this.resource;
   }

   /**
    * The hash of {@code label} under this seed, or this seed's own hash without a label.
    */
   public int materializeHash(@Nullable String label) {
      // A label hashes exactly like append(label), so materializing "x" matches building a child
      // with suffix "x".
      return label == null ? this.hashCode() : this.append(label).hashCode();
   }

   @Override
   public int hashCode() {
      return this.seed.hashCode();
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof SeedString<?> other && this.seed.equals(other.seed);
   }

   @Nonnull
   @Override
   public String toString() {
      return this.seed;
   }
}
