/*
 * Holds either a translation key or raw text, plus named parameters kept in insertion order, and
 * turns them into two outputs. getFormattedMessage builds the wire form by sorting each parameter
 * into a map by its kind, and it nests Message parameters recursively. toPlainText resolves the
 * key through I18nModule and fills the placeholders, formatting each value with formatParam. A
 * nested Message parameter is formatted the same way.
 */
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A text for a player or the console: either a translation key or raw text, with named parameters that fill the
 * {@code {name}} placeholders of the translated text. {@code param} changes this message and returns it, so calls
 * chain.
 */
public class Message {
   /**
    * Matches one brace pair with no braces inside; group 1 is the parameter name, so "{count}"
    * yields "count" and "{{x}}" matches only the inner "{x}".
    */
   private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)}");
   @Nullable
   private final String messageId;
   @Nullable
   private final String rawText;
   /** Values are String, Integer, Long, Float, Double, Boolean or Message. */
   @Nonnull
   private final Map<String, Object> params = new LinkedHashMap<>();

   /**
    * Only the factories call this, so exactly one of the key and the raw text is set.
    */
   private Message(@Nullable String messageId, @Nullable String rawText) {
      this.messageId = messageId;
      this.rawText = rawText;
   }

   @Nonnull
   public static Message translation(@Nonnull String messageId) {
      return new Message(messageId, null);
   }

   @Nonnull
   public static Message raw(@Nonnull String text) {
      return new Message(null, text);
   }

   @Nonnull
   public static Message empty() {
      return raw("");
   }

   @Nonnull
   public Message param(@Nonnull String name, @Nonnull String value) {
      return this.putParam(name, value);
   }

   @Nonnull
   public Message param(@Nonnull String name, int value) {
      return this.putParam(name, value);
   }

   @Nonnull
   public Message param(@Nonnull String name, long value) {
      return this.putParam(name, value);
   }

   @Nonnull
   public Message param(@Nonnull String name, float value) {
      return this.putParam(name, value);
   }

   @Nonnull
   public Message param(@Nonnull String name, double value) {
      return this.putParam(name, value);
   }

   @Nonnull
   public Message param(@Nonnull String name, boolean value) {
      return this.putParam(name, value);
   }

   @Nonnull
   public Message param(@Nonnull String name, @Nonnull Message value) {
      return this.putParam(name, value);
   }

   @Nonnull
   private Message putParam(@Nonnull String name, @Nonnull Object value) {
      // A second value under the same name replaces the first and keeps the first one's position
      // in the map.
      this.params.put(name, value);
      return this;
   }

   /**
    * The wire form sent to clients: the key or raw text, with each parameter in the map of its kind (whole numbers
    * as longs, fractions as doubles, nested messages in their own wire form). Maps of kinds without parameters are
    * left null.
    */
   @Nonnull
   public FormattedMessage getFormattedMessage() {
      FormattedMessage formatted = new FormattedMessage();
      formatted.rawText = this.rawText;
      formatted.messageId = this.messageId;
      for (Map.Entry<String, Object> entry : this.params.entrySet()) {
         String name = entry.getKey();
         // The param overloads store only the types listed here, so the default case is not
         // reached through them.
         switch (entry.getValue()) {
            // Each map is created on its first parameter of that kind and stored back on the
            // field, so kinds with no parameters keep a null map.
            case String value -> (formatted.stringParams = orNew(formatted.stringParams)).put(name, value);
            // Integer and Long both travel as longs and Float and Double both as doubles, so the
            // client sees two number kinds.
            case Integer value -> (formatted.longParams = orNew(formatted.longParams)).put(name, value.longValue());
            case Long value -> (formatted.longParams = orNew(formatted.longParams)).put(name, value);
            case Float value -> (formatted.doubleParams = orNew(formatted.doubleParams)).put(name, value.doubleValue());
            case Double value -> (formatted.doubleParams = orNew(formatted.doubleParams)).put(name, value);
            case Boolean value -> (formatted.boolParams = orNew(formatted.boolParams)).put(name, value);
            case Message value -> (formatted.messageParams = orNew(formatted.messageParams)).put(name, value.getFormattedMessage());
            default -> throw new IllegalStateException("Unexpected parameter type " + entry.getValue().getClass());
         }
      }

      return formatted;
   }

   @Nonnull
   private static <V> Map<String, V> orNew(@Nullable Map<String, V> map) {
      return map != null ? map : new HashMap<>();
   }

   /**
    * The text as the console shows it: a translation key is looked up in the asset pack's language files (the key
    * itself stands in when it has no text), then each {@code {name}} placeholder with a parameter is replaced by
    * the parameter's text. Placeholders without a parameter stay as they are.
    */
   @Nonnull
   public String toPlainText() {
      String text = this.rawText;
      if (text == null) {
         String translated = I18nModule.getMessage(this.messageId);
         // A key with no translated text shows as the key itself, which keeps missing translations
         // visible.
         text = translated != null ? translated : this.messageId;
      }

      // Without parameters the text is returned as is, and any placeholders stay in it.
      if (this.params.isEmpty()) {
         return text;
      }

      Matcher matcher = PLACEHOLDER.matcher(text);
      StringBuilder sb = new StringBuilder();
      while (matcher.find()) {
         Object value = this.params.get(matcher.group(1));
         // quoteReplacement keeps a "$" or "\" in a value literal, so it is not read as a group
         // reference. An unknown name puts the matched "{name}" back unchanged; with count=3,
         // "{count} left {x}" becomes "3 left {x}".
         matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? formatParam(value) : matcher.group()));
      }
      // Copies the text after the last placeholder, which appendReplacement does not add.
      matcher.appendTail(sb);
      return sb.toString();
   }

   // Fractions show at most three decimals and no trailing zeros: 2.5 prints as "2.5", 3.0 as "3".
   @Nonnull
   private static String formatParam(@Nonnull Object value) {
      return switch (value) {
         case Message message -> message.toPlainText();
         // Locale.ROOT fixes the decimal separator as "." whatever the default locale is; 1.23456
         // prints as "1.235".
         case Float f -> new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(f.doubleValue());
         case Double d -> new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(d.doubleValue());
         // Integer, Long, Boolean and String print through String.valueOf.
         default -> String.valueOf(value);
      };
   }
}
