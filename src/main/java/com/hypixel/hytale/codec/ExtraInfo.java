package com.hypixel.hytale.codec;

import com.hypixel.hytale.codec.validation.ValidationResults;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * State carried through one decode or encode: the key path of the value being read (for example
 * {@code Foo.Bar[2]}) and the validation results gathered on the way.
 */
public class ExtraInfo {
   public static final ThreadLocal<ExtraInfo> THREAD_LOCAL = ThreadLocal.withInitial(ExtraInfo::new);
   /**
    * Stack entries are either a String key or an Integer index.
    */
   private Object[] keys = new Object[8];
   private int depth;
   @Nonnull
   private final ValidationResults validationResults;

   public ExtraInfo() {
      this.validationResults = new ValidationResults(this);
   }

   public void pushKey(@Nonnull String key) {
      this.push(key);
   }

   public void pushIntKey(int index) {
      this.push(index);
   }

   private void push(@Nonnull Object key) {
      if (this.depth == this.keys.length) {
         this.keys = Arrays.copyOf(this.keys, this.depth * 2);
      }

      this.keys[this.depth++] = key;
   }

   public void popKey() {
      if (this.depth == 0) {
         throw new IllegalStateException("No key to pop");
      }

      this.keys[--this.depth] = null;
   }

   /**
    * The current key path, for example {@code WorkPool.BandShares} or {@code Rules[2].Zone}; empty
    * at the top level.
    */
   @Nonnull
   public String peekKeyPath() {
      StringBuilder sb = new StringBuilder();

      for (int i = 0; i < this.depth; i++) {
         Object key = this.keys[i];
         if (key instanceof Integer index) {
            sb.append('[').append(index).append(']');
         } else {
            if (!sb.isEmpty()) {
               sb.append('.');
            }

            sb.append(key);
         }
      }

      return sb.toString();
   }

   /**
    * Reports a key that no field of the codec reads, as a warning at the key's path.
    */
   public void addUnknownKey(@Nonnull String key) {
      this.pushKey(key);

      try {
         this.validationResults.warn("Unknown key");
      } finally {
         this.popKey();
      }
   }

   @Nonnull
   public ValidationResults getValidationResults() {
      return this.validationResults;
   }
}
