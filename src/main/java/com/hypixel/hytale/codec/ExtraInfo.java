/*
 * Tracks the key path during a decode as a growable stack of String keys and Integer indices.
 * Callers push and pop in strict pairs around each nested value, and the stack is rendered into
 * readable paths for messages. The instance owns the validation results for the whole decode. Late
 * validators either run at once or are queued, each with a copy of the path at that moment, to be
 * replayed later against another ExtraInfo. THREAD_LOCAL gives each thread a reusable instance
 * that runs late checks at once.
 */
package com.hypixel.hytale.codec;

import com.hypixel.hytale.codec.validation.LateValidator;
import com.hypixel.hytale.codec.validation.ValidationResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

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
   /**
    * The number of live entries in keys; slots from depth upward are null.
    */
   private int depth;
   @Nonnull
   private final ValidationResults validationResults;
   /**
    * Null when late validators run at once.
    */
   @Nullable
   private final List<Consumer<ExtraInfo>> lateChecks;

   public ExtraInfo() {
      this(false);
   }

   /**
    * With deferLate, late validators wait for {@link #runLateChecks}, as they check references to assets that may
    * load after this one.
    */
   protected ExtraInfo(boolean deferLate) {
      this.validationResults = new ValidationResults(this);
      this.lateChecks = deferLate ? new ArrayList<>() : null;
   }

   public void pushKey(@Nonnull String key) {
      this.push(key);
   }

   public void pushIntKey(int index) {
      this.push(index);
   }

   private void push(@Nonnull Object key) {
      if (this.depth == this.keys.length) {
         // Doubles the capacity when the stack is full: 8 becomes 16, then 32, and so on.
         this.keys = Arrays.copyOf(this.keys, this.depth * 2);
      }

      this.keys[this.depth++] = key;
   }

   public void popKey() {
      if (this.depth == 0) {
         throw new IllegalStateException("No key to pop");
      }

      // Clears the slot so a popped key is no longer held by the array.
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
         // Indices attach with no dot, and names get a dot only when something comes before them.
         // Pushing Rules, 2 and Zone gives Rules[2].Zone, and an index alone at the top gives [0].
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

      // The finally keeps push and pop paired even if warn throws, so later paths stay correct.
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

   /**
    * Runs the late validator on the value, or keeps it with the current key path when late checks wait.
    */
   public <T> void validateLate(@Nullable T value, @Nonnull LateValidator<? super T> validator) {
      if (this.lateChecks == null) {
         validator.acceptLate(value, this.validationResults, this);
      } else {
         // The queued lambda records into the results of whatever ExtraInfo later runs it, not
         // into this one.
         this.deferLate(info -> validator.acceptLate(value, info.validationResults, info));
      }
   }

   /**
    * Takes over the waiting late checks of an inline decode, below the current key path.
    */
   public void deferLateChecks(@Nonnull ExtraInfo inner) {
      // Each inner check is wrapped again with this instance's current path, so when it runs the
      // path is this outer path followed by the inner path recorded earlier.
      inner.lateChecks.forEach(this::deferLate);
   }

   /**
    * Runs the waiting late checks, each at its key path, recording into the results of the given extra info.
    */
   public void runLateChecks(@Nonnull ExtraInfo into) {
      this.lateChecks.forEach(check -> check.accept(into));
   }

   private void deferLate(@Nonnull Consumer<ExtraInfo> check) {
      // Copies only the live part of the stack, because the array keeps changing as decoding goes
      // on.
      Object[] path = Arrays.copyOf(this.keys, this.depth);
      this.lateChecks.add(info -> {
         for (Object key : path) {
            info.push(key);
         }

         try {
            check.accept(info);
         } finally {
            // Pops exactly as many keys as were pushed, so the runner's own path comes back
            // unchanged whether the check returns or throws.
            for (int i = 0; i < path.length; i++) {
               info.popKey();
            }
         }
      });
   }
}
