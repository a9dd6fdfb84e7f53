/*
 * Stand-in for the game client (a host program that is not rebuilt here). It starts the server, joins one player
 * through the server's own join path, hands each line typed on standard input to the server as that player's
 * command (or, as "packet <id> <hex>", as an encoded packet from the player), and prints every packet the server
 * sends the player.
 */
package com.hypixel.hytale.client;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.ShutdownReason;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.startup.InstallDirGuard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.foreign.MemorySegment;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import joptsimple.OptionSet;

public final class ClientStandIn {
   private ClientStandIn() {
   }

   public static void main(String[] args) throws IOException {
      OptionSet options = Options.parse(args);
      InstallDirGuard.check(options);
      HytaleServer server = new HytaleServer(Path.of("config.json"));
      server.start();
      PacketHandler connection = new PacketHandler(ClientStandIn::print);
      String username = "Player";
      PlayerRef player = Universe.get()
         .joinPlayer(UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)), username, connection)
         .join();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
         String line;
         while ((line = reader.readLine()) != null && !line.trim().equalsIgnoreCase("stop")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("packet") && words.length >= 2) {
               byte[] body = words.length > 2 ? HexFormat.of().parseHex(String.join("", Arrays.copyOfRange(words, 2, words.length))) : new byte[0];
               connection.handle(Integer.parseInt(words[1]), MemorySegment.ofArray(body));
            } else if (!line.isBlank()) {
               server.getCommandManager().handleCommand(player, line);
            }
         }
      }
      server.shutdownServer(ShutdownReason.SHUTDOWN);
   }

   /** Prints a packet sent to the player: its id, class and public fields. */
   private static void print(Packet packet) {
      System.out.println("<- " + packet.getId() + " " + describe(packet));
   }

   /** A value as text: plain values as they are, arrays by element, structures by their public fields. */
   private static String describe(Object value) {
      if (value == null || value instanceof Number || value instanceof CharSequence || value instanceof Enum<?> || value instanceof Boolean) {
         return String.valueOf(value);
      } else if (value.getClass().isArray()) {
         StringJoiner elements = new StringJoiner(", ", "[", "]");
         for (int i = 0; i < Array.getLength(value); i++) {
            elements.add(describe(Array.get(value, i)));
         }
         return elements.toString();
      } else if (value instanceof Map<?, ?> map) {
         StringJoiner entries = new StringJoiner(", ", "{", "}");
         map.forEach((key, entry) -> entries.add(key + "=" + describe(entry)));
         return entries.toString();
      } else if (value.getClass().getPackageName().startsWith("java.")) {
         return String.valueOf(value);
      }
      StringJoiner fields = new StringJoiner(", ", value.getClass().getSimpleName() + "{", "}");
      for (Field field : value.getClass().getFields()) {
         if (!Modifier.isStatic(field.getModifiers())) {
            try {
               fields.add(field.getName() + "=" + describe(field.get(value)));
            } catch (IllegalAccessException e) {
               fields.add(field.getName() + "=?");
            }
         }
      }
      return fields.toString();
   }
}
