/*
 * Parses and writes semantic versions as plain strings through CODEC. Decode reads a string,
 * checks it against PATTERN and builds the immutable value from the capture groups. Encode writes
 * toString back. The schema carries the same pattern, so editors validate the same text the
 * decoder accepts.
 */
package com.hypixel.hytale.common.semver;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.config.StringSchema;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * A semantic version, {@code MAJOR.MINOR.PATCH} with an optional {@code -pre-release} and
 * {@code +build} suffix, written as that text.
 */
public final class Semver {
   /**
    * Groups 1 to 3 are the numbers, with no leading zeros: "01" is refused and "0" is allowed.
    * Group 4 is the pre-release and group 5 the build, each null when its part is absent. Example:
    * "1.2.3-rc.1+b7" gives 1, 2, 3, "rc.1" and "b7".
    */
   private static final Pattern PATTERN = Pattern.compile("^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(?:-([0-9A-Za-z.-]+))?(?:\\+([0-9A-Za-z.-]+))?$");
   public static final Codec<Semver> CODEC = new Codec<>() {
      @Nonnull
      @Override
      public Semver decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
         String text = Codec.STRING.decode(bsonValue, extraInfo);
         Matcher m = PATTERN.matcher(text);
         if (!m.matches()) {
            throw new CodecException("Expected a semantic version (such as 1.2.3) but found '" + text + "'");
         }

         // The pattern limits only the form of the digits, not their size. So "99999999999.0.0"
         // matches but overflows int, and is reported as a codec error instead of a
         // NumberFormatException.
         try {
            return new Semver(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4), m.group(5));
         } catch (NumberFormatException e) {
            throw new CodecException("Version number too large in '" + text + "'", e);
         }
      }

      @Nonnull
      @Override
      public BsonValue encode(@Nonnull Semver value, @Nonnull ExtraInfo extraInfo) {
         return new BsonString(value.toString());
      }

      @Nonnull
      @Override
      public Schema toSchema(@Nonnull SchemaContext context) {
         StringSchema schema = new StringSchema();
         schema.setPattern(PATTERN);
         return schema;
      }
   };
   private final int major;
   private final int minor;
   private final int patch;
   @Nullable
   private final String preRelease;
   @Nullable
   private final String build;

   private Semver(int major, int minor, int patch, @Nullable String preRelease, @Nullable String build) {
      this.major = major;
      this.minor = minor;
      this.patch = patch;
      this.preRelease = preRelease;
      this.build = build;
   }

   @Nonnull
   @Override
   public String toString() {
      // Rebuilds the exact text that decode accepts, so encoding and then decoding gives back the
      // same parts. An absent part adds no separator.
      return this.major + "." + this.minor + "." + this.patch + (this.preRelease != null ? "-" + this.preRelease : "") + (this.build != null ? "+" + this.build : "");
   }
}
