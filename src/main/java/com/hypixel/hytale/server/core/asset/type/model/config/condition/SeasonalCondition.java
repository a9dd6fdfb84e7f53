/*
 * Decides whether today falls within a day-of-year range in a chosen time zone. The Start, End and
 * TimeZone strings are decoded and checked by validators, then processConfig parses them into
 * MonthDay and ZoneId fields that isMet reads. Text that fails to parse leaves the parsed field
 * null, so isMet returns false instead of throwing. A static date override, shared by every
 * instance, replaces the clock when it is set. A world whose config turns off seasonal attachments
 * makes the condition false, while a null world skips that check.
 */
package com.hypixel.hytale.server.core.asset.type.model.config.condition;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.config.StringSchema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.server.core.universe.world.World;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.MonthDay;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SeasonalCondition implements ModelAttachmentCondition {
   @Nonnull
   private static final DateTimeFormatter MONTH_DAY_FORMAT = DateTimeFormatter.ofPattern("MM-dd");
   @Nonnull
   private static final Pattern MONTH_DAY_PATTERN = Pattern.compile("^\\d{2}-\\d{2}$");
   @Nonnull
   private static final Validator<String> MONTH_DAY_VALIDATOR = new Validator<String>() {
      @Override
      public void accept(String text, @Nonnull ValidationResults results) {
         // Null is left to the nonNull validator for Start and End, and means the UTC default for
         // TimeZone.
         if (text != null && SeasonalCondition.parseMonthDay(text) == null) {
            results.fail("'" + text + "' is not a date in MM-dd format");
         }
      }

      @Override
      public void updateSchema(SchemaContext context, Schema target) {
         ((StringSchema)target).setPattern(SeasonalCondition.MONTH_DAY_PATTERN);
      }
   };
   @Nonnull
   private static final Validator<String> ZONE_VALIDATOR = new Validator<String>() {
      @Override
      public void accept(String text, @Nonnull ValidationResults results) {
         if (text != null && SeasonalCondition.parseZone(text) == null) {
            results.fail("'" + text + "' is not a known time zone");
         }
      }

      @Override
      public void updateSchema(SchemaContext context, Schema target) {
      }
   };
   @Nonnull
   public static final BuilderCodec<SeasonalCondition> CODEC = BuilderCodec.builder(SeasonalCondition.class, SeasonalCondition::new)
      .append(new KeyedCodec<>("Start", Codec.STRING), (condition, s) -> condition.start = s, condition -> condition.start)
      .addValidator(Validators.nonNull())
      .addValidator(MONTH_DAY_VALIDATOR)
      .documentation("The first day of the range, in MM-dd format. For example, 12-15 is December 15.")
      .add()
      .append(new KeyedCodec<>("End", Codec.STRING), (condition, s) -> condition.end = s, condition -> condition.end)
      .addValidator(Validators.nonNull())
      .addValidator(MONTH_DAY_VALIDATOR)
      .documentation("The last day of the range, in MM-dd format. If End is before Start, the range continues into the next year.")
      .add()
      .append(new KeyedCodec<>("TimeZone", Codec.STRING), (condition, s) -> condition.timeZone = s, condition -> condition.timeZone)
      .addValidator(ZONE_VALIDATOR)
      .documentation("The time zone that sets when each day starts, for example UTC or America/New_York. The default is UTC.")
      .add()
      .afterDecode(SeasonalCondition::processConfig)
      .build();
   /**
    * Volatile so that a value set on one thread is seen by isMet on other threads; it applies to
    * every instance at once.
    */
   @Nullable
   private static volatile MonthDay todayOverride;
   protected String start;
   protected String end;
   protected String timeZone;
   @Nullable
   protected transient MonthDay startDay;
   @Nullable
   protected transient MonthDay endDay;
   /**
    * Starts as UTC, but processConfig overwrites it after decoding and sets it to null when
    * TimeZone fails to parse.
    */
   @Nullable
   protected transient ZoneId zone = ZoneOffset.UTC;

   /**
    * Fills both the string and parsed forms, so the instance encodes back to the same values
    * without needing processConfig.
    */
   public SeasonalCondition(@Nonnull MonthDay startDay, @Nonnull MonthDay endDay, @Nonnull ZoneId zone) {
      this.start = startDay.format(MONTH_DAY_FORMAT);
      this.end = endDay.format(MONTH_DAY_FORMAT);
      this.timeZone = zone.getId();
      this.startDay = startDay;
      this.endDay = endDay;
      this.zone = zone;
   }

   /**
    * Used by the codec, which sets the strings and then calls processConfig through afterDecode.
    */
   protected SeasonalCondition() {
   }

   @Nullable
   public static MonthDay getTodayOverride() {
      return todayOverride;
   }

   public static void setTodayOverride(@Nullable MonthDay today) {
      todayOverride = today;
   }

   @Nullable
   public static MonthDay parseMonthDay(@Nonnull String text) {
      try {
         // For example, "12-15" gives December 15, while "13-01" throws inside MonthDay.parse and
         // yields null.
         return MonthDay.parse(text, MONTH_DAY_FORMAT);
      } catch (DateTimeException e) {
         return null;
      }
   }

   @Override
   public boolean isMet(@Nullable World world) {
      // Both ends are inclusive. With Start 12-15 and End 01-05 the range wraps, so 12-20 and
      // 01-03 match and 06-01 does not. Equal Start and End match a single day.
      if (this.startDay != null && this.endDay != null) {
         if (world != null && !world.getWorldConfig().isSeasonalModelAttachmentsEnabled()) {
            return false;
         } else {
            MonthDay today = todayOverride;
            if (today == null) {
               // The zone is null only when the TimeZone text could not be parsed.
               if (this.zone == null) {
                  return false;
               }

               // The day depends on the zone. For example, 23:30 UTC on December 14 is already
               // December 15 at UTC+01:00.
               today = MonthDay.from(Instant.now().atZone(this.zone));
            }

            // A start after the end means the range wraps around the new year
            return this.startDay.isAfter(this.endDay) ? !today.isBefore(this.startDay) || !today.isAfter(this.endDay) : !today.isBefore(this.startDay) && !today.isAfter(this.endDay);
         }
      } else {
         return false;
      }
   }

   /**
    * Runs after every decode. Any field that fails to parse becomes null here, which disables the
    * condition.
    */
   protected void processConfig() {
      this.startDay = this.start != null ? parseMonthDay(this.start) : null;
      this.endDay = this.end != null ? parseMonthDay(this.end) : null;
      this.zone = this.timeZone != null ? parseZone(this.timeZone) : ZoneOffset.UTC;
   }

   @Nullable
   private static ZoneId parseZone(@Nonnull String text) {
      try {
         return ZoneId.of(text);
      } catch (DateTimeException e) {
         return null;
      }
   }

   @Nonnull
   @Override
   public String toString() {
      // Prints the configured strings rather than the parsed values, so invalid input still shows
      // up as written.
      return "SeasonalCondition{start='" + this.start + "', end='" + this.end + "', timeZone='" + this.timeZone + "'}";
   }
}
