/*
 * Converts a BSON number to a long for IntegerCodec and LongCodec, requiring a whole value within
 * the caller's bounds. Doubles are checked for being whole and within the long range before the
 * cast, decimal128 is always rejected, and int32 or int64 values convert directly. A final check
 * compares the result with min and max.
 */
package com.hypixel.hytale.codec.codecs.simple;

import com.hypixel.hytale.codec.exception.CodecException;

import javax.annotation.Nonnull;

import org.bson.BsonValue;

/**
 * Reads a BSON number as a whole number within bounds.
 */
final class IntegralValues {
   private IntegralValues() {
   }

   static long toLong(@Nonnull BsonValue number, long min, long max) {
      long value;
      if (number.isDouble()) {
         // For example, 3.0 becomes 3 and 2.5 fails. NaN fails because NaN never equals rint(NaN),
         // and infinities fail the range test.
         double d = number.asDouble().getValue();
         // Doubles at or beyond 2^63 do not fit a long, whatever the cast would give.
         if (d != Math.rint(d) || d < -9.223372036854776E18 || d >= 9.223372036854776E18) {
            throw new CodecException("Expected a whole number but found " + d);
         }

         value = (long)d;
      } else if (number.isDecimal128()) {
         // Decimal128 is rejected even when its value is whole, for example 3.
         throw new CodecException("Expected a whole number but found " + number.asDecimal128().getValue());
      } else {
         // Only int32 and int64 reach here, because the caller has already checked isNumber and
         // doubles and decimal128 are handled above; both fit a long exactly.
         value = number.asNumber().longValue();
      }

      // With int bounds, for example, an int64 2147483648 fails here with the range in the
      // message.
      if (value < min || value > max) {
         throw new CodecException("Number " + value + " is out of range [" + min + ", " + max + "]");
      }

      return value;
   }
}
