/*
 * Passes read positions and a nesting count through a decode: decoders set position past what they
 * read, and enterNested and exitNested must come in pairs, as Selector keeps them with try and
 * finally.
 */
package com.hypixel.hytale.protocol.io;

import javax.annotation.Nonnull;

/**
 * Carries the read position past a decoded structure of variable size back to its caller, and
 * counts how deeply polymorphic values are nested so hostile input cannot exhaust the stack.
 */
public class ReadCursor {
   private static final int MAX_NESTING_DEPTH = 64;
   public int position;
   private int depth;

   public ReadCursor() {
   }

   public void enterNested(@Nonnull String typeName) {
      if (this.depth >= MAX_NESTING_DEPTH) {
         throw ProtocolException.nestingTooDeep(typeName, MAX_NESTING_DEPTH);
      }

      this.depth++;
   }

   public void exitNested() {
      this.depth--;
   }
}
