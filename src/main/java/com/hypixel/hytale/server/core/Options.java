/*
 * Declares every server option on one shared joptsimple parser when the class initializes, and
 * keeps the last parsed argument set in a static field. parse replaces that set. getOptionSet and
 * isBare read from whichever set was stored last.
 */
package com.hypixel.hytale.server.core;

import java.nio.file.Path;

import javax.annotation.Nonnull;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;
import joptsimple.util.PathConverter;

/**
 * The command-line options of the server, parsed once at start by {@link #parse(String...)}.
 */
public final class Options {
   private static final OptionParser PARSER = new OptionParser();
   /**
    * forHelp marks this as the help option, so joptsimple skips required-option checks when it is
    * given.
    */
   public static final OptionSpec<Void> HELP = PARSER.acceptsAll(java.util.List.of("help", "?"), "Prints the options").forHelp();
   public static final OptionSpec<Void> ALLOW_INSTALL_DIR = PARSER.accepts("allow-install-dir", "Boots even inside a launcher install folder");
   public static final OptionSpec<Void> SINGLEPLAYER = PARSER.accepts("singleplayer", "Runs as a single player's server");
   public static final OptionSpec<Void> BARE = PARSER.accepts("bare", "Runs without creating the universe's files");
   public static final OptionSpec<Void> BOOTSTRAP = PARSER.accepts("bootstrap", "Sets up a fresh server folder");
   public static final OptionSpec<Void> VALIDATE_ASSETS = PARSER.accepts("validate-assets", "Fails the asset load on an asset audit violation");
   public static final OptionSpec<Void> VALIDATE_WORLD_GEN = PARSER.accepts("validate-world-gen", "Validates the whole world generation asset corpus");
   public static final OptionSpec<Void> RECOVERY_MODE = PARSER.accepts(
      "recovery-mode", "Starts worlds from a fresh chunk storage that copies what is still readable from the old one"
   );
   /**
    * With no --bind, valueOf on this spec returns 5520.
    */
   public static final OptionSpec<Integer> BIND = PARSER.accepts("bind", "The UDP port players connect to").withRequiredArg().ofType(Integer.class).defaultsTo(5520);
   /**
    * This option has no default, so valueOf returns null when --assets is absent.
    */
   public static final OptionSpec<Path> ASSETS = PARSER.accepts("assets", "The asset pack folder").withRequiredArg().withValuesConvertedBy(new PathConverter());
   @Nonnull
   private static OptionSet optionSet = PARSER.parse();

   private Options() {
   }

   /** Parses the arguments and keeps them for {@link #getOptionSet()}. */
   @Nonnull
   public static OptionSet parse(@Nonnull String... args) {
      // joptsimple throws OptionException on an unknown option or a missing required argument, and
      // the stored set is then left unchanged.
      optionSet = PARSER.parse(args);
      return optionSet;
   }

   @Nonnull
   public static OptionSet getOptionSet() {
      return optionSet;
   }

   @Nonnull
   public static OptionParser getParser() {
      return PARSER;
   }

   public static boolean isBare() {
      return optionSet.has(BARE);
   }
}
