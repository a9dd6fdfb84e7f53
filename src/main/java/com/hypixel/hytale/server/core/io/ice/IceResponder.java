/*
 * Runs connectivity checks for ICE sessions that share one socket. addSession registers a
 * session's credentials and remote candidates, tick sends retrying checks through the sender
 * callback, and handleDatagram answers incoming requests or confirms candidates from responses.
 * sessions holds each session's checks by local ufrag, and inFlight maps each pending check's
 * current transaction id back to it, so the two maps must change together. Every public method
 * holds this object's lock, so ticks and received datagrams may come from different threads.
 */
package com.hypixel.hytale.server.core.io.ice;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

/**
 * The ICE side of one listener, as the controlled agent. It answers a peer's STUN Binding requests whose USERNAME is
 * {@code localUfrag:remoteUfrag} of a registered session and whose MESSAGE-INTEGRITY matches the local password, with a
 * success response carrying the requester's address. Each {@link #tick()} it sends a signed check to every remote
 * candidate not yet confirmed (opening the path through NATs), up to {@link #MAX_CHECKS} per candidate; a success
 * response signed with the remote password confirms it. Everything else is dropped.
 */
public final class IceResponder {
   public static final Duration CHECK_INTERVAL = Duration.ofMillis(250L);
   /** Checks per candidate before it is given up: 10 seconds at the check interval. */
   static final int MAX_CHECKS = 40;
   /** RFC 8445 priority of a host candidate of component 1: type preference 126, local preference 65535. */
   private static final int PRIORITY = (126 << 24) | (65535 << 8) | (256 - 1);
   private static final SecureRandom RANDOM = new SecureRandom();
   @Nonnull
   private final BiConsumer<ByteBuffer, InetSocketAddress> sender;
   /** By local ufrag. */
   @Nonnull
   private final Map<String, Session> sessions = new LinkedHashMap<>();
   /** Our checks in flight, by transaction id. */
   @Nonnull
   private final Map<ByteBuffer, Check> inFlight = new HashMap<>();
   /**
    * Random per responder and sent unchanged as the ICE-CONTROLLED value of every check.
    */
   @Nonnull
   private final byte[] tieBreaker = new byte[8];

   public IceResponder(@Nonnull BiConsumer<ByteBuffer, InetSocketAddress> sender) {
      this.sender = sender;
      RANDOM.nextBytes(this.tieBreaker);
   }

   /** False when a session with this local ufrag is already registered. */
   public synchronized boolean addSession(
      @Nonnull IceCredentials local, @Nonnull IceCredentials remote, @Nonnull List<InetSocketAddress> remoteCandidates
   ) {
      // A repeated ufrag leaves the existing session untouched. Candidates are not deduplicated,
      // so a repeated address gets two checks.
      if (this.sessions.containsKey(local.ufrag())) {
         return false;
      } else {
         List<Check> checks = new ArrayList<>();
         for (InetSocketAddress candidate : remoteCandidates) {
            checks.add(new Check(candidate));
         }

         this.sessions.put(local.ufrag(), new Session(local, remote, checks));
         return true;
      }
   }

   public synchronized void removeSession(@Nonnull String localUfrag) {
      Session session = this.sessions.remove(localUfrag);
      if (session != null) {
         // Drops the session's pending transactions so a late response cannot match a check of a
         // removed session. Check has no equals, so contains compares identity.
         this.inFlight.values().removeIf(check -> session.checks.contains(check));
      }
   }

   public synchronized void clear() {
      this.sessions.clear();
      this.inFlight.clear();
   }

   /** Sends the next check to every candidate that is neither confirmed nor given up. */
   public synchronized void tick() {
      for (Session session : this.sessions.values()) {
         for (Check check : session.checks) {
            if (!check.confirmed && check.sent < MAX_CHECKS) {
               // USERNAME is remote:local, the same order in which answer expects the peer's
               // requests to name our local ufrag first.
               StunMessage request = StunMessage.request()
                  .attribute(StunMessage.ATTR_USERNAME, (session.remote.ufrag() + ":" + session.local.ufrag()).getBytes(StandardCharsets.UTF_8))
                  .attribute(StunMessage.ATTR_PRIORITY, ByteBuffer.allocate(4).putInt(PRIORITY).array())
                  .attribute(StunMessage.ATTR_ICE_CONTROLLED, this.tieBreaker);
               // Only the latest transaction stays in flight: after three sends, a response to the
               // first or second no longer confirms the check.
               if (check.transactionId != null) {
                  this.inFlight.remove(check.transactionId);
               }

               // ByteBuffer equality and hashing follow content, so a fresh wrap of a response's
               // id finds this entry.
               check.transactionId = ByteBuffer.wrap(request.getTransactionId());
               check.sent++;
               this.inFlight.put(check.transactionId, check);
               // Signed with the remote password.
               this.sender.accept(ByteBuffer.wrap(request.toBytes(session.remote.key())), check.target);
            }
         }
      }
   }

   /** Handles one STUN datagram that arrived from {@code source}. */
   public synchronized void handleDatagram(@Nonnull ByteBuffer datagram, @Nonnull InetSocketAddress source) {
      StunMessage message = StunMessage.parse(datagram);
      // A bad fingerprint drops the datagram, but a datagram with no fingerprint still passes.
      if (message != null && message.checkFingerprint()) {
         if (message.getType() == StunMessage.BINDING_REQUEST) {
            this.answer(message, source);
         } else if (message.getType() == StunMessage.BINDING_SUCCESS) {
            this.confirm(message);
         }
      }
   }

   private void answer(@Nonnull StunMessage request, @Nonnull InetSocketAddress source) {
      String username = request.getUsername();
      int colon = username != null ? username.indexOf(':') : -1;
      // colon > 0 rejects both a missing colon and an empty local part; the name is split at the
      // first colon.
      Session session = colon > 0 ? this.sessions.get(username.substring(0, colon)) : null;
      // The requester must name our session's remote ufrag and sign the request with our local
      // password.
      if (session != null && username.substring(colon + 1).equals(session.remote.ufrag()) && request.checkIntegrity(session.local.key())) {
         // The response keeps the request's transaction id and is signed with our local key.
         byte[] response = request.successResponse(source).toBytes(session.local.key());
         this.sender.accept(ByteBuffer.wrap(response), source);
      }
   }

   private void confirm(@Nonnull StunMessage response) {
      ByteBuffer transactionId = ByteBuffer.wrap(response.getTransactionId());
      Check check = this.inFlight.get(transactionId);
      if (check != null) {
         for (Session session : this.sessions.values()) {
            // A response that is unsigned or signed with the wrong key leaves the check pending,
            // so later ticks keep resending it.
            if (session.checks.contains(check) && response.checkIntegrity(session.remote.key())) {
               check.confirmed = true;
               this.inFlight.remove(transactionId);
               return;
            }
         }
      }
   }

   private record Session(@Nonnull IceCredentials local, @Nonnull IceCredentials remote, @Nonnull List<Check> checks) {
   }

   private static final class Check {
      @Nonnull
      final InetSocketAddress target;
      /**
       * Null until the first send; replaced on each resend.
       */
      ByteBuffer transactionId;
      int sent;
      /**
       * Once set, tick stops sending to this target.
       */
      boolean confirmed;

      Check(@Nonnull InetSocketAddress target) {
         this.target = target;
      }
   }
}
