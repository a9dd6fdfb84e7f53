/*
 * Attaches an ICE responder to each quiche listener the server manager reports, registers peer
 * sessions on those responders, and drives them with two repeating tasks. registerPeer finds
 * listeners through activeEndpoints and gives each responder only the remote candidates it can
 * reach. It then starts the probe task, which ticks every responder, and the keepalive task, which
 * sends one STUN request per listener every 15 seconds. Keepalive targets come from the configured
 * STUN servers, resolved off-thread and cached for five minutes, or retried after one minute when
 * nothing resolves. shutdown stops both tasks, detaches the STUN handlers and forgets all
 * endpoints.
 */
package com.hypixel.hytale.server.core.io.ice;

import com.hypixel.hytale.lib.quiche.QuicheListener;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.io.ServerListener;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.io.ServerManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class IceModule {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * Entries are created by attach inside activeEndpoints. They are dropped there when their
    * listener is no longer reported.
    */
   private static final Map<QuicheListener, IceModule.Endpoint> ENDPOINTS = new ConcurrentHashMap<>();
   @Nullable
   private static ScheduledFuture<?> probeTask;
   static final Duration KEEPALIVE_INTERVAL = Duration.ofSeconds(15L);
   private static final Duration KEEPALIVE_TARGET_TTL = Duration.ofMinutes(5L);
   private static final Duration KEEPALIVE_RETRY_DELAY = Duration.ofMinutes(1L);
   private static ScheduledFuture<?> keepaliveTask;
   /**
    * Volatile, because the async resolution replaces the list while keepalive ticks read it. Empty
    * means no target has resolved yet.
    */
   private static volatile List<InetSocketAddress> keepaliveTargets = List.of();
   /**
    * A nanoTime deadline. It is compared by subtraction so it stays correct if nanoTime wraps.
    */
   private static volatile long keepaliveTargetsExpiryNanos;
   /**
    * Allows only one resolution in flight at a time.
    */
   private static final AtomicBoolean resolvingKeepaliveTargets = new AtomicBoolean();
   /**
    * Limits the disabled warning to one per disabled stretch. It is reset once ICE is enabled
    * again, so a later disable warns again.
    */
   private static volatile boolean iceDisabledLogged;

   private IceModule() {
   }

   /**
    * Returns true if at least one listener's responder accepted the session. It returns false when
    * ICE is disabled or when no responder took it.
    */
   public static boolean registerPeer(
      @Nonnull IceCredentials local, @Nonnull IceCredentials remote, @Nonnull List<InetSocketAddress> remoteCandidates
   ) {
      if (!IceServerConfig.isIceEnabled()) {
         if (!iceDisabledLogged) {
            iceDisabledLogged = true;
            LOGGER.at(Level.WARNING).log("Refusing an ICE peer: the server has ICE disabled, so joiners cannot connect");
         }
         return false;
      } else {
         iceDisabledLogged = false;
         boolean registered = false;

         for (Entry<QuicheListener, IceModule.Endpoint> entry : activeEndpoints()) {
            // Each listener gets its own filtered candidate list. For example, an IPv4 wildcard
            // listener receives every IPv4 candidate and none of the IPv6 ones.
            List<InetSocketAddress> reachable = remoteCandidates.stream().filter(c -> canReach(entry.getKey(), c)).toList();
            if (entry.getValue().responder().addSession(local, remote, reachable)) {
               registered = true;
            }
         }

         // Both tasks are started even when nothing registered. Repeated calls reuse a task that
         // is still running.
         startProbing();
         startKeepalive();
         if (!registered) {
            LOGGER.at(Level.WARNING).log("No quiche listener available for ICE; the host must use the client proxy");
         }

         return registered;
      }
   }

   /**
    * Asks every endpoint to remove the session, whether or not that endpoint ever held it.
    */
   public static void unregisterPeer(@Nonnull String localUfrag) {
      for (IceModule.Endpoint endpoint : ENDPOINTS.values()) {
         endpoint.responder().removeSession(localUfrag);
      }
   }

   private static synchronized void startProbing() {
      // Synchronized together with the isDone check, so at most one probe task exists. A task that
      // has finished or been cancelled is replaced. The catch keeps one failing tick from escaping
      // the scheduled task.
      if (probeTask == null || probeTask.isDone()) {
         long intervalMs = IceResponder.CHECK_INTERVAL.toMillis();
         probeTask = HytaleServer.get().getTaskRegistry().scheduleWithFixedDelay(() -> {
            try {
               for (IceModule.Endpoint endpoint : ENDPOINTS.values()) {
                  endpoint.responder().tick();
               }
            } catch (Exception e) {
               LOGGER.at(Level.WARNING).withCause(e).log("ICE probe tick failed");
            }
         }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
      }
   }

   private static synchronized void stopProbing() {
      if (probeTask != null) {
         // cancel(false) lets a tick that is already running finish.
         probeTask.cancel(false);
         probeTask = null;
      }
   }

   private static synchronized void startKeepalive() {
      if (keepaliveTask == null || keepaliveTask.isDone()) {
         long intervalMs = KEEPALIVE_INTERVAL.toMillis();
         keepaliveTask = HytaleServer.get().getTaskRegistry().scheduleWithFixedDelay(() -> {
            try {
               sendKeepalives();
            } catch (Exception e) {
               LOGGER.at(Level.WARNING).withCause(e).log("ICE keepalive tick failed");
            }
         }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
      }
   }

   private static synchronized void stopKeepalive() {
      if (keepaliveTask != null) {
         keepaliveTask.cancel(false);
         keepaliveTask = null;
      }
   }

   private static void sendKeepalives() {
      // Resolution is asynchronous, so early ticks can find no targets and send nothing until it
      // completes.
      if (IceServerConfig.isIceEnabled()) {
         refreshKeepaliveTargets();
         List<InetSocketAddress> targets = keepaliveTargets;
         if (!targets.isEmpty()) {
            for (Entry<QuicheListener, IceModule.Endpoint> entry : ENDPOINTS.entrySet()) {
               QuicheListener listener = entry.getKey();

               // One STUN request per listener, to the first target of a matching address family
               for (InetSocketAddress target : targets) {
                  if (canKeepAlive(listener.localAddress(), target)) {
                     // A fresh request is built for each listener.
                     byte[] request = StunMessage.request().toBytes();
                     send(listener, ByteBuffer.wrap(request), target);
                     break;
                  }
               }
            }
         }
      }
   }

   private static void refreshKeepaliveTargets() {
      // While the list is empty the deadline is ignored. With no resolvable server, resolution is
      // retried on every 15-second tick rather than once a minute.
      if (keepaliveTargets.isEmpty() || System.nanoTime() - keepaliveTargetsExpiryNanos >= 0L) {
         if (resolvingKeepaliveTargets.compareAndSet(false, true)) {
            CompletableFuture.runAsync(() -> {
               try {
                  List<InetSocketAddress> resolved = resolveStunServers();
                  // An empty result keeps the previous targets and only moves the deadline one
                  // minute ahead. A non-empty result replaces them for five minutes.
                  if (!resolved.isEmpty()) {
                     keepaliveTargets = resolved;
                  }

                  Duration delay = resolved.isEmpty() ? KEEPALIVE_RETRY_DELAY : KEEPALIVE_TARGET_TTL;
                  keepaliveTargetsExpiryNanos = System.nanoTime() + delay.toNanos();
               } catch (Exception e) {
                  LOGGER.at(Level.FINE).log("Could not refresh the STUN keepalive targets: %s", e.getMessage());
                  keepaliveTargetsExpiryNanos = System.nanoTime() + KEEPALIVE_RETRY_DELAY.toNanos();
               } finally {
                  // Always cleared, so a failed resolution does not block later attempts.
                  resolvingKeepaliveTargets.set(false);
               }
            });
         }
      }
   }

   /**
    * Servers that fail to parse are skipped, and so are hosts that do not resolve. Each host adds
    * all its addresses, so a name with both IPv4 and IPv6 records yields targets for both
    * families. The returned list cannot be modified.
    */
   private static List<InetSocketAddress> resolveStunServers() {
      java.util.ArrayList<InetSocketAddress> resolved = new java.util.ArrayList<>();

      for (String server : IceServerConfig.stunServers()) {
         InetSocketAddress endpoint = IceServerConfig.parseUnresolved(server);
         if (endpoint != null) {
            try {
               for (InetAddress address : InetAddress.getAllByName(endpoint.getHostString())) {
                  resolved.add(new InetSocketAddress(address, endpoint.getPort()));
               }
            } catch (UnknownHostException e) {
               LOGGER.at(Level.FINE).log("Could not resolve the STUN server %s: %s", server, e.getMessage());
            }
         }
      }

      return List.copyOf(resolved);
   }

   /**
    * True only when the listener has an address of the same family as the target and is bound
    * either to the wildcard address or to a non-loopback address. A loopback-bound listener never
    * sends keepalives.
    */
   static boolean canKeepAlive(@Nullable SocketAddress listenerAddress, @Nonnull InetSocketAddress target) {
      if (!(listenerAddress instanceof InetSocketAddress local)) {
         return false;
      } else {
         InetAddress localAddress = local.getAddress();
         if (localAddress == null) {
            return false;
         } else {
            return localAddress instanceof Inet6Address != target.getAddress() instanceof Inet6Address
               ? false
               : localAddress.isAnyLocalAddress() || !localAddress.isLoopbackAddress();
         }
      }
   }

   /**
    * Families must match. A wildcard listener accepts any candidate; otherwise loopback listeners
    * take only loopback candidates, and non-loopback listeners only non-loopback ones.
    */
   private static boolean canReach(QuicheListener listener, InetSocketAddress candidate) {
      if (listener.localAddress() instanceof InetSocketAddress local) {
         InetAddress localAddress = local.getAddress();
         if (localAddress instanceof Inet6Address != candidate.getAddress() instanceof Inet6Address) {
            return false;
         } else {
            return localAddress.isAnyLocalAddress() ? true : localAddress.isLoopbackAddress() == candidate.getAddress().isLoopbackAddress();
         }
      } else {
         return false;
      }
   }

   public static void shutdown() {
      // Tasks are stopped before endpoints are cleared so that no tick runs against half-cleared
      // state. The expiry is reset to force a fresh resolution after a later registration.
      stopProbing();
      stopKeepalive();
      keepaliveTargets = List.of();
      keepaliveTargetsExpiryNanos = 0L;

      for (Entry<QuicheListener, IceModule.Endpoint> entry : ENDPOINTS.entrySet()) {
         entry.getKey().setStunHandler(null);
         entry.getValue().responder().clear();
      }

      ENDPOINTS.clear();
   }

   /**
    * Returns an empty list when there is no server manager. computeIfAbsent attaches a responder
    * at most once per listener, and the list holds only quiche listeners.
    */
   private static List<Entry<QuicheListener, IceModule.Endpoint>> activeEndpoints() {
      ServerManager manager = ServerManager.get();
      if (manager == null) {
         return List.of();
      } else {
         List<ServerListener> listeners = manager.getListeners();
         ENDPOINTS.keySet().removeIf(known -> !listeners.contains(known));
         java.util.ArrayList<Entry<QuicheListener, IceModule.Endpoint>> endpoints = new java.util.ArrayList<>();

         for (ServerListener listener : listeners) {
            if (listener instanceof QuicheListener quiche) {
               endpoints.add(Map.entry(quiche, ENDPOINTS.computeIfAbsent(quiche, IceModule::attach)));
            }
         }

         return endpoints;
      }
   }

   private static IceModule.Endpoint attach(QuicheListener listener) {
      // The responder's outgoing datagrams leave through the same listener. Incoming STUN
      // datagrams on that listener are routed back into the responder.
      IceResponder responder = new IceResponder((datagram, target) -> send(listener, datagram, target));
      listener.setStunHandler(responder::handleDatagram);
      LOGGER.at(Level.INFO).log("ICE responder attached to %s", listener.localAddress());
      return new IceModule.Endpoint(responder);
   }

   private static void send(QuicheListener listener, @Nonnull ByteBuffer datagram, @Nonnull SocketAddress target) {
      // Send failures are logged at FINE and swallowed, so one bad target does not end the
      // caller's loop or the responder's tick.
      try {
         listener.sendDatagram(datagram, target);
      } catch (Exception e) {
         LOGGER.at(Level.FINE).log("Failed to send an ICE datagram to %s: %s", target, e.getMessage());
      }
   }

   private record Endpoint(@Nonnull IceResponder responder) {
   }
}
