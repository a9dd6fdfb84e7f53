/*
 * Reads ICE settings from system properties on every call, so a changed property counts from the
 * next read. STUN server entries become unresolved socket addresses, with no DNS lookup.
 */
package com.hypixel.hytale.server.core.io.ice;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ICE settings, from system properties: {@code hytale.ice.enabled} (default true) and {@code hytale.ice.stunServers},
 * comma-separated {@code host[:port]} STUN servers the keepalives go to (none by default).
 */
public final class IceServerConfig {
   public static final int DEFAULT_STUN_PORT = 3478;
   private static final String DEFAULT_STUN_SERVERS = "";

   private IceServerConfig() {
   }

   public static boolean isIceEnabled() {
      // Any value other than a case-insensitive true disables ICE.
      return Boolean.parseBoolean(System.getProperty("hytale.ice.enabled", "true"));
   }

   @Nonnull
   public static List<String> stunServers() {
      // Entries are trimmed and blank ones dropped, so spaces around commas are allowed.
      return Arrays.stream(System.getProperty("hytale.ice.stunServers", DEFAULT_STUN_SERVERS).split(","))
         .map(String::trim)
         .filter(server -> !server.isEmpty())
         .toList();
   }

   /** {@code host}, {@code host:port} or {@code [ipv6]:port} as an unresolved address, or null when unparsable. */
   @Nullable
   public static InetSocketAddress parseUnresolved(@Nonnull String server) {
      String host = server;
      int port = DEFAULT_STUN_PORT;
      int colon = server.lastIndexOf(':');
      // Bracketed IPv6: [::1]:5000 gives port 5000, [::1] keeps 3478, and text after the bracket
      // other than a colon is ignored.
      if (server.startsWith("[")) {
         int close = server.indexOf(']');
         if (close < 0) {
            return null;
         }

         host = server.substring(1, close);
         colon = close + 1 < server.length() && server.charAt(close + 1) == ':' ? close + 1 : -1;
      } else if (colon >= 0 && server.indexOf(':') != colon) {
         // More than one colon without brackets means a bare IPv6 address, so the whole string is
         // the host and the default port applies.
         colon = -1;
      } else if (colon >= 0) {
         host = server.substring(0, colon);
      }

      if (colon >= 0) {
         try {
            // An empty or non-numeric port, as in host:, makes the entry unparsable.
            port = Integer.parseInt(server.substring(colon + 1));
         } catch (NumberFormatException e) {
            return null;
         }
      }

      // An empty host, or a port outside 1 to 65535, also yields null.
      return !host.isEmpty() && port > 0 && port <= 65535 ? InetSocketAddress.createUnresolved(host, port) : null;
   }
}
