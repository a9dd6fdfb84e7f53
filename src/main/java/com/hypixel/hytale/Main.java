/*
 * Drives one server run from the command line. An unparsable command line ends the process with
 * status 2. A help request prints the options and returns without touching the server. Otherwise
 * the install folder is checked, the server is built from config.json and started, and main blocks
 * in the console loop until it returns, then shuts the server down.
 */
package com.hypixel.hytale;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.ShutdownReason;
import com.hypixel.hytale.startup.InstallDirGuard;

import java.io.IOException;
import java.nio.file.Path;

import joptsimple.OptionException;
import joptsimple.OptionSet;

/**
 * Starts the server: parses the options, refuses a launcher install folder, then runs the server until its console
 * stops it.
 */
public final class Main {
   private Main() {
   }

   public static void main(String[] args) throws IOException {
      OptionSet options;
      try {
         options = Options.parse(args);
      } catch (OptionException e) {
         System.err.println(e.getMessage());
         Options.getParser().printHelpOn(System.err);
         // Exits with status 2 after the message and the option help. The return after exit only
         // lets the compiler see options as assigned below.
         System.exit(2);
         return;
      }
      if (options.has(Options.HELP)) {
         Options.getParser().printHelpOn(System.out);
         // Help goes to standard output, and neither the install check nor the server runs.
         return;
      }
      // Runs before the server object is built, so a refused folder stops the start before
      // config.json is read.
      InstallDirGuard.check(options);
      HytaleServer server = new HytaleServer(Path.of("config.json"));
      server.start();
      server.runConsole(System.in);
      // Reached only when runConsole returns normally; an exception from start or from the console
      // skips this shutdown call.
      server.shutdownServer(ShutdownReason.SHUTDOWN);
   }
}
