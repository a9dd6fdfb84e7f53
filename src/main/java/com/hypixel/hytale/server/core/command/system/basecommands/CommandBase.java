/*
 * Defines the tree a command line is matched against: each node has a name, its ordered arguments,
 * child nodes keyed by lower-case name, and nameless variants. Subclasses build their node in the
 * constructor with the with-methods, addSubCommand and addUsageVariant, then supply executeSync.
 * canBeRunBy gates the run, and run only forwards to executeSync. Names are compared ignoring
 * case, for subcommands and for arguments alike.
 */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.FlagArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A command: its name, description key, arguments, subcommands (chosen by the next word of the line), usage variants
 * (the same command with other arguments, chosen by how many are given) and the permission and permission groups a
 * sender needs. The command manager parses the line and calls {@link #executeSync(CommandContext)}.
 */
public abstract class CommandBase {
   /**
    * Null only for a usage variant, which takes the name of its parent.
    */
   @Nullable
   private final String name;
   @Nonnull
   private final String descriptionKey;
   /**
    * In the order the with-methods were called.
    */
   @Nonnull
   private final List<Argument<?>> arguments = new ArrayList<>();
   /** By lower-case name, in the order they were added. */
   @Nonnull
   private final Map<String, CommandBase> subCommands = new LinkedHashMap<>();
   @Nonnull
   private final List<CommandBase> usageVariants = new ArrayList<>();
   /**
    * Null means no permission is checked.
    */
   @Nullable
   private String permission;
   /**
    * Empty means no group is required.
    */
   @Nonnull
   private String[] permissionGroups = new String[0];

   protected CommandBase(@Nonnull String name, @Nonnull String descriptionKey) {
      this.name = name;
      this.descriptionKey = descriptionKey;
   }

   /** A usage variant, which goes by the name of the command it is added to. */
   protected CommandBase(@Nonnull String descriptionKey) {
      this.name = null;
      this.descriptionKey = descriptionKey;
   }

   protected abstract void executeSync(@Nonnull CommandContext context);

   /** Runs the command's body; the command manager calls this once the line is parsed and permitted. */
   public void run(@Nonnull CommandContext context) {
      this.executeSync(context);
   }

   @Nullable
   public String getName() {
      return this.name;
   }

   @Nonnull
   public String getDescriptionKey() {
      return this.descriptionKey;
   }

   @Nonnull
   public List<Argument<?>> getArguments() {
      // A read-only view: arguments added later still show through it.
      return Collections.unmodifiableList(this.arguments);
   }

   @Nullable
   public CommandBase getSubCommand(@Nonnull String name) {
      // Lower-cased with Locale.ROOT, the same way keys are stored, so "GIVE" finds a subcommand
      // named "give" whatever the default locale.
      return this.subCommands.get(name.toLowerCase(Locale.ROOT));
   }

   @Nonnull
   public List<CommandBase> getSubCommands() {
      // A snapshot: later additions do not show in a list already returned.
      return List.copyOf(this.subCommands.values());
   }

   @Nonnull
   public List<CommandBase> getUsageVariants() {
      // A read-only view over the live list.
      return Collections.unmodifiableList(this.usageVariants);
   }

   /** Whether the sender has the permission and, if groups are named, belongs to one of them. */
   public boolean canBeRunBy(@Nonnull CommandSender sender) {
      // With permission "a.b" and groups {"admin", "mod"}, a sender needs "a.b" and at least one
      // of the two groups; with neither set, every sender passes.
      if (this.permission != null && !sender.hasPermission(this.permission)) {
         return false;
      }

      if (this.permissionGroups.length == 0) {
         return true;
      }

      for (String group : this.permissionGroups) {
         if (sender.isInPermissionGroup(group)) {
            return true;
         }
      }

      return false;
   }

   protected void addSubCommand(@Nonnull CommandBase command) {
      String key = command.getName();
      // A nameless command would have no key to be chosen by.
      if (key == null) {
         throw new IllegalArgumentException("A subcommand needs a name; use addUsageVariant for a nameless one");
      }

      // The key ignores case: adding "Give" after "give" throws, and the first one stays
      // registered.
      if (this.subCommands.putIfAbsent(key.toLowerCase(Locale.ROOT), command) != null) {
         throw new IllegalArgumentException("Duplicate subcommand '" + key + "' in " + this.name);
      }
   }

   protected void addUsageVariant(@Nonnull CommandBase variant) {
      // No name check and no duplicate check here; variants are kept in the order they were added.
      this.usageVariants.add(variant);
   }

   protected void requirePermission(@Nonnull String permission) {
      // Replaces any earlier permission; only one is kept.
      this.permission = permission;
   }

   protected void setPermissionGroups(@Nonnull String... permissionGroups) {
      // Copied so that later changes to the caller's array do not change the groups; calling with
      // no arguments clears them.
      this.permissionGroups = permissionGroups.clone();
   }

   @Nonnull
   protected <T> RequiredArg<T> withRequiredArg(@Nonnull String name, @Nonnull String descriptionKey, @Nonnull ArgumentType<T> type) {
      return this.addArgument(new RequiredArg<>(name, descriptionKey, type));
   }

   @Nonnull
   protected <T> OptionalArg<T> withOptionalArg(@Nonnull String name, @Nonnull String descriptionKey, @Nonnull ArgumentType<T> type) {
      return this.addArgument(new OptionalArg<>(name, descriptionKey, type));
   }

   @Nonnull
   protected <T> DefaultArg<T> withDefaultArg(
      @Nonnull String name, @Nonnull String descriptionKey, @Nonnull ArgumentType<T> type, @Nonnull T defaultValue, @Nonnull String defaultDescriptionKey
   ) {
      // The default value and its description key go to DefaultArg unchanged.
      return this.addArgument(new DefaultArg<>(name, descriptionKey, type, defaultValue, defaultDescriptionKey));
   }

   @Nonnull
   protected FlagArg withFlagArg(@Nonnull String name, @Nonnull String descriptionKey) {
      return this.addArgument(new FlagArg(name, descriptionKey));
   }

   @Nonnull
   private <A extends Argument<?>> A addArgument(@Nonnull A argument) {
      // A linear scan over arguments of every kind: a flag and a positional argument cannot share
      // a name, and "Radius" clashes with "radius".
      for (Argument<?> existing : this.arguments) {
         if (existing.getName().equalsIgnoreCase(argument.getName())) {
            throw new IllegalArgumentException("Duplicate argument '" + argument.getName() + "' in " + this.name);
         }
      }

      this.arguments.add(argument);
      // Returned with its own type, so the subclass can keep it in a typed field.
      return argument;
   }
}
