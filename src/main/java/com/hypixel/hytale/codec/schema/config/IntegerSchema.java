/*
 * An integer node that keeps the number bounds and changes only the type keyword it writes.
 */
package com.hypixel.hytale.codec.schema.config;

/**
 * Schema of a JSON integer; the bounds are those of a number schema.
 */
public class IntegerSchema extends NumberSchema {
   @Override
   protected String getType() {
      return "integer";
   }
}
