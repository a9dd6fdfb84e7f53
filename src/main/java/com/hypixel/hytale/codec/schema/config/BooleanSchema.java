/*
 * A boolean node that writes only the type keyword, with no further constraints.
 */
package com.hypixel.hytale.codec.schema.config;

/**
 * Schema of a JSON boolean.
 */
public class BooleanSchema extends Schema {
   @Override
   protected String getType() {
      return "boolean";
   }
}
