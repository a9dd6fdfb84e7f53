/*
 * Registers small commands on a fresh CommandManager and checks the replies to typed lines, read
 * as plain text from a recording Sender. run() clears the console's lines before each call and
 * returns a copy, so each assertion sees the output of one line only. GreetCommand covers
 * required, optional greedy and flag arguments. ToolsCommand nests a GreetCommand as a subcommand.
 * SeasonCommand pairs a no-argument form with a one-argument usage variant behind a permission.
 * The console sender has a null permission set and passes every check, while the player-like
 * senders carry explicit sets.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.command.system.arguments.system.FlagArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.command.system.exceptions.GeneralCommandException;
import com.hypixel.hytale.server.core.permissions.HytalePermissions;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandManagerTest {
   /**
    * JUnit makes a new test instance for each test method by default, so each test gets its own
    * manager and registrations never carry across tests.
    */
   private final CommandManager manager = new CommandManager();
   /**
    * A null permission set lets the console pass every permission and group check.
    */
   private final Sender console = new Sender(null);

   @BeforeAll
   static void useRepositoryAssets() {
      // Runs once before any test and must be static for @BeforeAll. It points the asset option at
      // the repository's assets directory.
      Options.parse("--assets", "assets");
   }

   @Test
   void parsesRequiredOptionalAndFlagArguments() {
      this.manager.registerCommand(new GreetCommand());
      // The note is absent, so it prints as "-", and the flag is absent, so it prints false.
      assertEquals(List.of("2|Ann|-|false"), this.run("greet 2 Ann"));
      // Flags and options go anywhere; a quoted word keeps its quotes and the greedy option takes the rest as typed.
      assertEquals(List.of("3|\"Ann Lee\"|hi  there|true"), this.run("/GREET --loud 3 \"Ann Lee\" --note hi  there"));
   }

   @Test
   void wrongArgumentsAreAnsweredWithTheUsage() {
      this.manager.registerCommand(new GreetCommand());
      List<String> wrongType = this.run("greet two Ann");
      // A type error answers with three lines in order: the error, the usage line, and one
      // description line for each argument. The test descriptions appear as their keys.
      assertEquals("'two' is not valid for times: expected a whole number.", wrongType.getFirst());
      assertEquals("Usage: greet <times> <who> [--note <note>] [--loud] (test.greet.desc)", wrongType.get(1));
      assertEquals("- times: test.times.desc", wrongType.get(2));
      // One argument short of the two required.
      assertEquals("Wrong number of arguments for 'greet'.", this.run("greet 2").getFirst());
      assertEquals("Unknown option '--shout' for 'greet'.", this.run("greet 2 Ann --shout").getFirst());
   }

   @Test
   void subcommandsAndUnknownNames() {
      this.manager.registerCommand(new ToolsCommand());
      // Reached as a subcommand, it prints in the same format as greet called directly.
      assertEquals(List.of("1|Bo|-|false"), this.run("tools greet 1 Bo"));
      assertEquals(List.of("'nope' is not a subcommand of 'tools'. Subcommands: greet"), this.run("tools nope"));
      assertEquals(List.of("'tools' needs a subcommand: greet"), this.run("tools"));
      assertEquals(List.of("Unknown command 'nothing'. Commands: tools"), this.run("nothing"));
   }

   @Test
   void playerCommandsAreRefusedOnTheConsole() {
      this.manager.registerCommand(new AbstractPlayerCommand("where", "test.where.desc") {
         @Override
         protected void execute(
            @Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world
         ) {
            context.sendMessage(Message.raw("ran"));
         }
      });
      // The console Sender is not a player in a world, so the command is refused before execute
      // runs and "ran" never appears.
      assertEquals(List.of("Only a player in a world can use this command."), this.run("where"));
   }

   @Test
   void usageVariantsPermissionsAndCommandErrors() {
      this.manager.registerCommand(new SeasonCommand());
      // No argument runs SeasonCommand itself; one argument picks the SeasonSetCommand variant.
      // "bad" has no '-', so the GeneralCommandException's message becomes the reply.
      assertEquals(List.of("cleared"), this.run("season"));
      assertEquals(List.of("set 12-25"), this.run("season 12-25"));
      assertEquals(List.of("bad date"), this.run("season bad"));

      // An empty permission set is refused before the command runs. The set holding
      // "command.season" passes, which shows that HytalePermissions.fromCommand("season") gives
      // that string.
      Sender player = new Sender(Set.of());
      this.manager.handleCommand(player, "season");
      assertEquals(List.of("You do not have permission to use 'season'."), player.lines);
      Sender permitted = new Sender(Set.of("command.season"));
      this.manager.handleCommand(permitted, "season 1-1");
      assertEquals(List.of("set 1-1"), permitted.lines);
   }

   @Nonnull
   private List<String> run(@Nonnull String line) {
      this.console.lines.clear();
      this.manager.handleCommand(this.console, line);
      return List.copyOf(this.console.lines);
   }

   /** Records answers as console text; a null permission set means every permission. */
   private record Sender(Set<String> permissions, List<String> lines) implements CommandSender {
      Sender(Set<String> permissions) {
         this(permissions, new ArrayList<>());
      }

      @Override
      public void sendMessage(@Nonnull Message message) {
         this.lines.add(message.toPlainText());
      }

      @Override
      public boolean hasPermission(@Nonnull String permission) {
         return this.permissions == null || this.permissions.contains(permission);
      }

      @Override
      public boolean isInPermissionGroup(@Nonnull String group) {
         return this.permissions == null;
      }
   }

   private static class GreetCommand extends CommandBase {
      /**
       * The order of these fields sets the order in the usage line: <times> <who> [--note <note>]
       * [--loud].
       */
      private final RequiredArg<Integer> times = this.withRequiredArg("times", "test.times.desc", ArgTypes.INTEGER);
      private final RequiredArg<String> who = this.withRequiredArg("who", "test.who.desc", ArgTypes.STRING);
      private final OptionalArg<String> note = this.withOptionalArg("note", "test.note.desc", ArgTypes.GREEDY_STRING);
      private final FlagArg loud = this.withFlagArg("loud", "test.loud.desc");

      GreetCommand() {
         super("greet", "test.greet.desc");
      }

      @Override
      protected void executeSync(@Nonnull CommandContext context) {
         // An optional argument is read only after checking provided(); otherwise "-" stands in
         // its place.
         String note = this.note.provided(context) ? this.note.get(context) : "-";
         context.sendMessage(Message.raw(this.times.get(context) + "|" + context.get(this.who) + "|" + note + "|" + context.get(this.loud)));
      }
   }

   private static class ToolsCommand extends AbstractCommandCollection {
      ToolsCommand() {
         super("tools", "test.tools.desc");
         // A separate GreetCommand instance from any registered at top level.
         this.addSubCommand(new GreetCommand());
      }
   }

   private static class SeasonCommand extends CommandBase {
      SeasonCommand() {
         super("season", "test.season.desc");
         // Every sender is checked against this permission, including before the usage variant is
         // chosen.
         this.requirePermission(HytalePermissions.fromCommand("season"));
         // The variant is picked when one argument is given.
         this.addUsageVariant(new SeasonSetCommand());
      }

      @Override
      protected void executeSync(@Nonnull CommandContext context) {
         context.sendMessage(Message.raw("cleared"));
      }
   }

   private static class SeasonSetCommand extends CommandBase {
      private final RequiredArg<String> date = this.withRequiredArg("date", "test.date.desc", ArgTypes.STRING);

      SeasonSetCommand() {
         // A usage variant has only a description and no name of its own.
         super("test.season.set.desc");
      }

      @Override
      protected void executeSync(@Nonnull CommandContext context) {
         // A date must contain '-'. Otherwise the exception's message is what the manager sends
         // back.
         if (!this.date.get(context).contains("-")) {
            throw new GeneralCommandException(Message.raw("bad date"));
         }

         context.sendMessage(Message.raw("set " + this.date.get(context)));
      }
   }
}
