/*
 * Base class of the command argument kinds. RequiredArg is filled by position, OptionalArg and
 * DefaultArg by --name value, and FlagArg by --name alone. CommandManager parses text with
 * getType, checks it with validate and stores the result in a CommandContext. get and provided
 * read the value back through that context, and subclasses decide through getValueWhenAbsent what
 * a run without the argument sees.
 */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An argument a command declares: its name, the translation key of its description and, for arguments that carry a
 * value, the type that parses it and validators that check the parsed value. A run's value is read back from its
 * {@link CommandContext}.
 */
public abstract class Argument<T> {
   @Nonnull
   private final String name;
   @Nonnull
   private final String descriptionKey;
   @Nullable
   private final ArgumentType<T> type;
   /**
    * Validators are kept in the order added, and all of them run on each value, even after one has
    * failed.
    */
   @Nonnull
   private final List<Validator<? super T>> validators = new ArrayList<>();

   protected Argument(@Nonnull String name, @Nonnull String descriptionKey, @Nullable ArgumentType<T> type) {
      this.name = name;
      this.descriptionKey = descriptionKey;
      this.type = type;
   }

   @Nonnull
   public String getName() {
      return this.name;
   }

   @Nonnull
   public String getDescriptionKey() {
      return this.descriptionKey;
   }

   /** The type that parses the value; null for a flag, which has none. */
   @Nullable
   public ArgumentType<T> getType() {
      return this.type;
   }

   @Nonnull
   public Argument<T> addValidator(@Nonnull Validator<? super T> validator) {
      // Returns this so that a declaration can chain several validators.
      this.validators.add(validator);
      return this;
   }

   /** The failures the validators report for the value, empty when it passes. */
   @Nonnull
   public List<String> validate(@Nonnull T value) {
      // A fresh results object for each call keeps the failures of earlier values out of this one.
      ValidationResults results = new ValidationResults(new ExtraInfo());
      for (Validator<? super T> validator : this.validators) {
         validator.accept(value, results);
      }

      // Only FAIL entries are returned; entries at any other level are dropped.
      return results.getEntries().stream().filter(entry -> entry.level() == ValidationResults.Level.FAIL).map(ValidationResults.Entry::message).toList();
   }

   public T get(@Nonnull CommandContext context) {
      // The argument object itself is the map key, and Argument does not override equals, so
      // reading needs the same instance the command declared.
      return context.get(this);
   }

   /** Whether the run's line gave this argument. */
   public boolean provided(@Nonnull CommandContext context) {
      return context.provided(this);
   }

   /** The value of a run whose line did not give this argument. */
   public abstract T getValueWhenAbsent();
}
