/*
 * Small text helpers for parsing names and patterns: enum lookup, glob-to-regex matching and quote
 * stripping.
 */
package com.hypixel.hytale.common.util;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * String helpers: enum lookup by name, glob matching and quote stripping.
 */
public final class StringUtil {
   private StringUtil() {
   }

   /** Returns the constant whose name matches the text, or null. */
   @Nullable
   public static <E extends Enum<E>> E parseEnum(@Nonnull E[] values, @Nonnull String text, @Nonnull StringUtil.MatchType matchType) {
      // Scans linearly in the array's order and returns the first constant that matches.
      for (E value : values) {
         if (matchType == StringUtil.MatchType.CASE_INSENSITIVE ? value.name().equalsIgnoreCase(text) : value.name().equals(text)) {
            return value;
         }
      }
      return null;
   }

   /** Whether the text matches the glob, where {@code *} stands for any run of characters and {@code ?} for one. */
   public static boolean isGlobMatching(@Nonnull String glob, @Nonnull String text) {
      // Each run of ordinary characters is wrapped with Pattern.quote, so regex characters in the
      // glob such as '.' or '(' match literally; only '*' and '?' become wildcards. Example:
      // "a.b*" becomes \Qa.b\E.* as a regex.
      StringBuilder regex = new StringBuilder();
      int literalStart = 0;
      for (int i = 0; i < glob.length(); i++) {
         char c = glob.charAt(i);
         if (c == '*' || c == '?') {
            if (i > literalStart) {
               regex.append(Pattern.quote(glob.substring(literalStart, i)));
            }
            regex.append(c == '*' ? ".*" : ".");
            literalStart = i + 1;
         }
      }
      if (literalStart < glob.length()) {
         regex.append(Pattern.quote(glob.substring(literalStart)));
      }
      // Pattern.matches needs the whole text to match, so the glob "ab" does not match "abc". An
      // empty glob matches only the empty text.
      return Pattern.matches(regex.toString(), text);
   }

   /** Removes one pair of matching surrounding quotes (double or single), if present. */
   @Nonnull
   public static String stripQuotes(@Nonnull String text) {
      // A lone quote character is kept as it is, and "''" gives the empty string. Mismatched
      // quotes, such as a single quote at the start and a double quote at the end, leave the text
      // unchanged.
      if (text.length() >= 2) {
         char first = text.charAt(0);
         if ((first == '"' || first == '\'') && text.charAt(text.length() - 1) == first) {
            return text.substring(1, text.length() - 1);
         }
      }
      return text;
   }

   public static enum MatchType {
      CASE_SENSITIVE,
      CASE_INSENSITIVE;
   }
}
