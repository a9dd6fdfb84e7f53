/*
 * Keeps top-level commands in a concurrent map keyed by lower-case name and turns each typed line
 * into a run. handleCommand strips a slash and splits the words with tokenize. It then descends
 * through subcommands, checking canBeRunBy at each level, and hands the remaining words to
 * runParsed. runParsed tries the command and then its usage variants with parse and parseValue,
 * and runs the first that fits through execute, which turns exceptions into messages. If none
 * fits, it sends the best error and the usage of every candidate.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.registry.Registration;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.FlagArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.command.system.exceptions.GeneralCommandException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the registered commands by name and runs typed lines: the first word picks the command, following words
 * that name subcommands pick those, and the rest are its arguments (required ones by position, optional ones as
 * {@code --name value}, flags as {@code --name}). Each command on the way must allow the sender. Unknown commands,
 * unknown subcommands, wrong arguments and refusals are answered in words through the sender.
 */
public class CommandManager {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /** By lower-case name. */
   @Nonnull
   private final Map<String, CommandBase> commands = new ConcurrentHashMap<>();

   public CommandManager() {
   }

   /** Adds a top-level command; the returned registration removes it again. */
   @Nonnull
   public Registration registerCommand(@Nonnull CommandBase command) {
      // A null name is refused with a clear message before toLowerCase could fail on it.
      String name = command.getName();
      if (name == null) {
         throw new IllegalArgumentException("A command needs a name to be registered");
      }

      String key = name.toLowerCase(Locale.ROOT);
      // putIfAbsent checks and inserts in one atomic step, so two threads registering the same
      // name cannot both succeed. Names that differ only in case collide; Spawn and spawn share
      // one key.
      if (this.commands.putIfAbsent(key, command) != null) {
         throw new IllegalArgumentException("A command named '" + name + "' is already registered");
      }

      // remove(key, command) removes only this command object, so a different command registered
      // later under the same name stays in place.
      return new Registration(() -> true, () -> this.commands.remove(key, command));
   }

   /** Parses and runs one typed line (a leading {@code /} is allowed), answering the sender. */
   public void handleCommand(@Nonnull CommandSender sender, @Nonnull String line) {
      // White space is stripped first, so " /help" still loses its slash.
      String text = line.strip();
      if (text.startsWith("/")) {
         text = text.substring(1);
      }

      List<CommandManager.Token> tokens = tokenize(text);
      // A blank line, or a lone /, gives no words and is ignored without a reply.
      if (tokens.isEmpty()) {
         return;
      }

      // Lookup ignores case because the keys were stored lower-case. The unknown-command reply
      // lists every registered name, sorted.
      CommandBase command = this.commands.get(tokens.getFirst().text().toLowerCase(Locale.ROOT));
      if (command == null) {
         sender.sendMessage(
            Message.translation("server.commands.errors.unknownCommand")
               .param("command", tokens.getFirst().text())
               .param("commands", this.commands.values().stream().map(CommandBase::getName).sorted().collect(Collectors.joining(", ")))
         );
         return;
      }

      // path collects the names the commands report rather than the words as typed; typing
      // WORLDMAP Markers gives "worldmap markers" in messages.
      StringBuilder path = new StringBuilder(command.getName());
      int next = 1;
      // Permission is checked before each descent, so a sender refused at worldmap never reaches
      // markers. The last command reached is also checked before the loop breaks.
      while (true) {
         if (!command.canBeRunBy(sender)) {
            sender.sendMessage(Message.translation("server.commands.errors.noPermission").param("command", path.toString()));
            return;
         }

         // Each next word is tried as a subcommand name first, so a subcommand name always wins
         // over a positional value in the same place.
         CommandBase subCommand = next < tokens.size() ? command.getSubCommand(tokens.get(next).text()) : null;
         if (subCommand == null) {
            break;
         }

         command = subCommand;
         path.append(' ').append(subCommand.getName());
         next++;
      }

      // rest is a view of tokens starting at the first word that named no subcommand; it may be
      // empty.
      List<CommandManager.Token> rest = tokens.subList(next, tokens.size());
      // A word that names no subcommand is an error when the command takes no words of its own.
      if (!rest.isEmpty() && !command.getSubCommands().isEmpty() && !rest.getFirst().text().startsWith("--") && !takesPositionalArguments(command)) {
         // Reached only for a command that has subcommands, whose first leftover word is not an
         // option and which takes no required words, for example worldmap markers foo. The reply
         // lists the valid subcommand names.
         sender.sendMessage(
            Message.translation("server.commands.errors.unknownSubcommand")
               .param("command", path.toString())
               .param("subcommand", rest.getFirst().text())
               .param("subcommands", command.getSubCommands().stream().map(CommandBase::getName).collect(Collectors.joining(", ")))
         );
         return;
      }

      // text, the whole line after the slash, is passed so that a greedy argument can take the
      // rest of it with its spacing intact.
      this.runParsed(sender, path.toString(), command, text, rest);
   }

   // Tries the command, then its usage variants, and runs the first whose arguments fit the words.
   private void runParsed(
      @Nonnull CommandSender sender, @Nonnull String path, @Nonnull CommandBase command, @Nonnull String text, @Nonnull List<CommandManager.Token> rest
   ) {
      // The command itself is tried first, then its variants in the order getUsageVariants returns
      // them; the first that parses wins even if a later one would also fit.
      ArrayList<CommandBase> candidates = new ArrayList<>();
      candidates.add(command);
      candidates.addAll(command.getUsageVariants());
      CommandManager.Parsed shapeError = null;
      for (CommandBase candidate : candidates) {
         CommandManager.Parsed parsed = parse(candidate, path, text, rest);
         if (parsed.error() == null) {
            // A variant can demand more than its parent, so the chosen candidate is checked again.
            // A refusal here ends the run and does not fall through to the other variants.
            if (!candidate.canBeRunBy(sender)) {
               sender.sendMessage(Message.translation("server.commands.errors.noPermission").param("command", path));
               return;
            }

            this.execute(sender, path, candidate, new CommandContext(sender, parsed.values()));
            return;
         }

         // Only the first error that is not a count error is kept. Count failures carry an empty
         // message and are never shown, since the wrong-count reply replaces them.
         if (!parsed.wrongCount() && shapeError == null) {
            shapeError = parsed;
         }
      }

      // Prefer the error of a variant the words fit in number, such as a value of the wrong type.
      sender.sendMessage(
         shapeError != null
            ? shapeError.error()
            : Message.translation("server.commands.parsing.error.wrongArgumentCount").param("command", path)
      );
      // After any failure, every candidate's usage is listed so the sender sees all accepted
      // forms.
      for (CommandBase candidate : candidates) {
         sendUsage(sender, path, candidate);
      }
   }

   private void execute(@Nonnull CommandSender sender, @Nonnull String path, @Nonnull CommandBase command, @Nonnull CommandContext context) {
      // GeneralCommandException is treated as an expected refusal, and only its message is sent.
      // Any other runtime exception is logged with its cause and reported with its toString.
      // Errors are not caught here.
      try {
         command.run(context);
      } catch (GeneralCommandException e) {
         sender.sendMessage(e.getCommandMessage());
      } catch (RuntimeException e) {
         LOGGER.atSevere().withCause(e).log("Command '%s' failed", path);
         sender.sendMessage(Message.translation("server.commands.errors.exception").param("command", path).param("error", e.toString()));
      }
   }

   @Nonnull
   private static CommandManager.Parsed parse(
      @Nonnull CommandBase command, @Nonnull String path, @Nonnull String text, @Nonnull List<CommandManager.Token> rest
   ) {
      // Only RequiredArg arguments are filled by position, in declaration order; every other
      // argument can be reached only as --name.
      List<Argument<?>> positional = command.getArguments().stream().filter(argument -> argument instanceof RequiredArg).toList();
      HashMap<Argument<?>, Object> values = new HashMap<>();
      // position counts how many positional arguments have been filled so far.
      int position = 0;
      for (int i = 0; i < rest.size(); i++) {
         CommandManager.Token token = rest.get(i);
         Argument<?> argument;
         CommandManager.Token valueToken;
         // A bare "--" is not longer than two characters, so it is treated as a positional word. A
         // single-dash word such as -5 is positional too.
         if (token.text().startsWith("--") && token.text().length() > 2) {
            String name = token.text().substring(2);
            // Option names match regardless of case, and required arguments are excluded, so
            // --target for a RequiredArg is reported as an unknown option.
            argument = command.getArguments()
               .stream()
               .filter(candidate -> !(candidate instanceof RequiredArg) && candidate.getName().equalsIgnoreCase(name))
               .findFirst()
               .orElse(null);
            if (argument == null) {
               return CommandManager.Parsed.failure(
                  Message.translation("server.commands.parsing.error.unknownOption").param("option", token.text()).param("command", path), false
               );
            }

            // A flag takes no value word, so the loop moves on without consuming the next token;
            // repeating a flag just stores TRUE again.
            if (argument instanceof FlagArg) {
               values.put(argument, Boolean.TRUE);
               continue;
            }

            // The pre-increment consumes the next word as the option's value whatever it is, so
            // --radius --force gives radius the text --force.
            if (++i >= rest.size()) {
               return CommandManager.Parsed.failure(
                  Message.translation("server.commands.parsing.error.missingOptionValue").param("option", argument.getName()), false
               );
            }

            valueToken = rest.get(i);
         } else {
            // More plain words than positional arguments is a count failure with no message of its
            // own, so runParsed can try the next variant.
            if (position >= positional.size()) {
               return CommandManager.Parsed.failure(null, true);
            }

            argument = positional.get(position++);
            valueToken = token;
         }

         // A greedy value is the rest of the line as typed, so it ends the parse.
         boolean greedy = Objects.requireNonNull(argument.getType()).isGreedy();
         // A greedy value is cut from the token's start offset in the original text, which keeps
         // quotes and inner spacing. For text say hello   world with a greedy argument, the value
         // is "hello   world".
         Message error = parseValue(argument, greedy ? text.substring(valueToken.start()) : valueToken.text(), values);
         if (error != null) {
            return CommandManager.Parsed.failure(error, false);
         }

         if (greedy) {
            break;
         }
      }

      // Leaving out a positional argument is also a count failure. An option given twice keeps its
      // last value, because put overwrites.
      return position < positional.size() ? CommandManager.Parsed.failure(null, true) : new CommandManager.Parsed(values, null, false);
   }

   /** Parses and validates the argument's text into the values, or returns why it does not fit. */
   @Nullable
   private static <T> Message parseValue(@Nonnull Argument<T> argument, @Nonnull String text, @Nonnull Map<Argument<?>, Object> values) {
      ArgumentType<T> type = Objects.requireNonNull(argument.getType());
      // The type signals text it cannot read by returning null; validators run only on a value
      // that parsed.
      T value = type.parse(text);
      if (value == null) {
         return Message.translation("server.commands.parsing.error.invalidValue")
            .param("value", text)
            .param("argument", argument.getName())
            .param("type", type.getName());
      }

      List<String> failures = argument.validate(value);
      // The failures are joined with semicolons into one message, and the value is stored only
      // after both parsing and validation pass.
      if (!failures.isEmpty()) {
         return Message.translation("server.commands.parsing.error.failedValidation")
            .param("value", text)
            .param("argument", argument.getName())
            .param("reason", String.join("; ", failures));
      }

      values.put(argument, value);
      return null;
   }

   private static boolean takesPositionalArguments(@Nonnull CommandBase command) {
      // Recurses into the usage variants, and into their variants in turn. A command whose own
      // arguments are all optional therefore still takes positional words if any variant has a
      // required argument.
      if (command.getArguments().stream().anyMatch(argument -> argument instanceof RequiredArg)) {
         return true;
      }

      return command.getUsageVariants().stream().anyMatch(CommandManager::takesPositionalArguments);
   }

   // One line "Usage: path <required> [--optional <optional>] [--flag]", then a line per argument with its description.
   private static void sendUsage(@Nonnull CommandSender sender, @Nonnull String path, @Nonnull CommandBase command) {
      StringBuilder usage = new StringBuilder(path);
      for (Argument<?> argument : command.getArguments()) {
         // A RequiredArg shows as <name>, a FlagArg as [--name], and any other argument, such as
         // an OptionalArg or DefaultArg, as [--name <name>]. A command tp with a required target
         // and a flag silent prints "tp <target> [--silent]".
         switch (argument) {
            case RequiredArg<?> required -> usage.append(" <").append(required.getName()).append('>');
            case FlagArg flag -> usage.append(" [--").append(flag.getName()).append(']');
            default -> usage.append(" [--").append(argument.getName()).append(" <").append(argument.getName()).append(">]");
         }
      }

      sender.sendMessage(
         Message.translation("server.commands.parsing.usage").param("usage", usage.toString()).param("description", Message.translation(command.getDescriptionKey()))
      );
      for (Argument<?> argument : command.getArguments()) {
         Message line = Message.translation("server.commands.parsing.usageArgument")
            .param("argument", argument.getName())
            .param("description", Message.translation(argument.getDescriptionKey()));
         // A DefaultArg replaces the plain line with one that also carries the description of its
         // default value.
         if (argument instanceof DefaultArg<?> defaultArg) {
            line = Message.translation("server.commands.parsing.usageDefaultArgument")
               .param("argument", argument.getName())
               .param("description", Message.translation(argument.getDescriptionKey()))
               .param("default", Message.translation(defaultArg.getDefaultDescriptionKey()));
         }

         sender.sendMessage(line);
      }
   }

   /**
    * Splits the line at white space. A word that starts with a quote runs to the matching quote, spaces included,
    * and keeps its quotes.
    */
   @Nonnull
   static List<CommandManager.Token> tokenize(@Nonnull String text) {
      ArrayList<CommandManager.Token> tokens = new ArrayList<>();
      // i indexes into text. Each token records where it starts so that greedy arguments can slice
      // the original text.
      int i = 0;
      while (i < text.length()) {
         if (Character.isWhitespace(text.charAt(i))) {
            i++;
            continue;
         }

         int start = i;
         char first = text.charAt(i);
         // A quote jumps to the next quote of the same kind; a quote with no match takes the rest
         // of the line.
         if (first == '"' || first == '\'') {
            int close = text.indexOf(first, i + 1);
            i = close < 0 ? text.length() : close + 1;
         }

         // After the closing quote the word still runs to the next white space, so "a b"c is one
         // token. say "hi there" x gives say, "hi there" and x.
         while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
            i++;
         }

         tokens.add(new CommandManager.Token(text.substring(start, i), start));
      }

      return tokens;
   }

   /**
    * start is the offset of the token's first character in the string handed to tokenize.
    */
   record Token(@Nonnull String text, int start) {
   }

   /** The argument values of a line, or why it does not fit; wrongCount says the number of words was the problem. */
   private record Parsed(@Nonnull Map<Argument<?>, Object> values, @Nullable Message error, boolean wrongCount) {
      @Nonnull
      static CommandManager.Parsed failure(@Nullable Message error, boolean wrongCount) {
         // A failure without a message gets an empty one. error() is therefore non-null for every
         // failure and null only for a parse that succeeded, which is what runParsed tests.
         return new CommandManager.Parsed(Map.of(), error != null ? error : Message.empty(), wrongCount);
      }
   }
}
