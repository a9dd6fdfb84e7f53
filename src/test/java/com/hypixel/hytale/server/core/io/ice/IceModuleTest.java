/*
 * Binds a QuicheListener to a loopback port chosen by the system, adds it to a ServerManager, and
 * acts as the remote peer through a plain DatagramSocket. After registerPeer, the server sends
 * binding requests to the peer, signed with the peer's key; the test answers one and counts how
 * many more arrive. The peer then sends checks to the listener. A correctly signed one gets a
 * success with the same transaction id, integrity and fingerprint, and the peer's address as the
 * XOR-mapped address. Checks with a wrong key, a wrong username or a damaged byte get no reply. A
 * second test parses a fixed sample request.
 */
package com.hypixel.hytale.server.core.io.ice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.lib.quiche.QuicheListener;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.io.ServerManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A peer registered with IceModule gets its STUN checks answered on the listener's port (loopback only) and is probed
 * until it answers; a check with a wrong integrity gets no answer.
 */
class IceModuleTest {
   /**
    * Usernames join the receiver's name and the sender's with ':'. Checks to the server use
    * "srv1:peer" and are signed with LOCAL's key; probes to the peer use "peer:srv1" and REMOTE's
    * key.
    */
   private static final IceCredentials LOCAL = new IceCredentials("srv1", "server-password-0123456");
   private static final IceCredentials REMOTE = new IceCredentials("peer", "peer-password-0123456789");
   @TempDir
   Path dir;
   private QuicheListener listener;

   @AfterEach
   void stop() throws Exception {
      // IceModule is shut down through a static call so no peer registration carries into the next
      // test; the listener is closed only if it was opened.
      IceModule.shutdown();
      if (this.listener != null) {
         this.listener.close();
      }
   }

   @Test
   void answersSignedChecksAndProbesThePeer() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      InetAddress loopback = InetAddress.getByName("127.0.0.1");
      // Port 0 lets the system pick a free port; send() addresses datagrams to
      // listener.localAddress().
      this.listener = new QuicheListener(new InetSocketAddress(loopback, 0));
      new ServerManager().addListener(this.listener);
      try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress(loopback, 0))) {
         peer.setSoTimeout(2000);
         // registerPeer returns true when it accepts the peer with the given candidate address.
         assertTrue(IceModule.registerPeer(LOCAL, REMOTE, List.of((InetSocketAddress) peer.getLocalSocketAddress())));

         // The server probes the peer with a check signed with the peer's password; answering it stops the probes.
         StunMessage probe = receive(peer);
         assertEquals(StunMessage.BINDING_REQUEST, probe.getType());
         assertEquals("peer:srv1", probe.getUsername());
         assertTrue(probe.checkIntegrity(REMOTE.key()) && probe.checkFingerprint());
         // successResponse reuses the probe's transaction id. The mapped address loopback:1 is
         // only filler, and the answer is signed with REMOTE's key as the probe was.
         this.send(peer, probe.successResponse(new InetSocketAddress(loopback, 1)).toBytes(REMOTE.key()));
         // Up to one more probe is allowed, since one may already be on its way when the answer
         // lands.
         assertTrue(drain(peer) <= 1, "probes go on after the answer");

         StunMessage check = StunMessage.request().attribute(StunMessage.ATTR_USERNAME, "srv1:peer".getBytes(StandardCharsets.UTF_8));
         this.send(peer, check.toBytes(LOCAL.key()));
         StunMessage response = receive(peer);
         assertEquals(StunMessage.BINDING_SUCCESS, response.getType());
         assertArrayEquals(check.getTransactionId(), response.getTransactionId());
         assertTrue(response.checkIntegrity(LOCAL.key()) && response.checkFingerprint());
         assertEquals(peer.getLocalSocketAddress(), response.getXorMappedAddress());

         // Three bad checks follow: a wrong key, an unknown username, and a valid message with the
         // low bit of its last byte flipped, which changes it after signing.
         this.send(peer, StunMessage.request().attribute(StunMessage.ATTR_USERNAME, "srv1:peer".getBytes(StandardCharsets.UTF_8)).toBytes("wrong".getBytes()));
         this.send(peer, StunMessage.request().attribute(StunMessage.ATTR_USERNAME, "other:peer".getBytes(StandardCharsets.UTF_8)).toBytes(LOCAL.key()));
         byte[] corrupted = check.toBytes(LOCAL.key());
         corrupted[corrupted.length - 1] ^= 1;
         this.send(peer, corrupted);
         // With the shorter timeout, null means none of the three bad checks was answered within
         // 700 ms.
         peer.setSoTimeout(700);
         assertNull(receiveOrNull(peer));
      }
   }

   /** The sample request of RFC 5769 (2.1): its integrity, fingerprint and username read as the RFC gives them. */
   @Test
   void readsTheRfc5769SampleRequest() {
      StunMessage sample = StunMessage.parse(ByteBuffer.wrap(HexFormat.of().parseHex(
         "000100582112a442b7e7a701bc34d686fa87dfae802200105354554e207465737420636c69656e74002400046e0001ff80290008932ff9b151263b36"
            + "000600096576746a3a68367659202020000800149aeaa70cbfd8cb56781ef2b5b2d3f249c1b571a280280004e57a3bcf"
      )));
      assertEquals("evtj:h6vY", sample.getUsername());
      assertTrue(sample.checkIntegrity("VOkJxbRl1RmTxUk/WvJxBt".getBytes(StandardCharsets.UTF_8)) && sample.checkFingerprint());
   }

   private void send(DatagramSocket peer, byte[] bytes) throws Exception {
      peer.send(new DatagramPacket(bytes, bytes.length, this.listener.localAddress()));
   }

   private static StunMessage receive(DatagramSocket peer) throws Exception {
      StunMessage message = receiveOrNull(peer);
      assertNotNull(message);
      return message;
   }

   private static StunMessage receiveOrNull(DatagramSocket peer) throws Exception {
      // 1500 bytes holds any datagram sent here. copyOf trims the buffer to the received length,
      // so parse sees only this datagram.
      DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
      try {
         peer.receive(packet);
      } catch (SocketTimeoutException e) {
         // A timeout means no datagram came; receive() turns this null into an assertion failure.
         return null;
      }

      return StunMessage.parse(ByteBuffer.wrap(Arrays.copyOf(packet.getData(), packet.getLength())));
   }

   /** Waits until no datagram came for two check intervals; returns how many came. */
   private static int drain(DatagramSocket peer) throws Exception {
      // The timeout is two check intervals, so an unanswered probe cycle would still arrive before
      // the loop stops; afterwards it goes back to 2000 ms.
      peer.setSoTimeout((int) IceResponder.CHECK_INTERVAL.toMillis() * 2);
      int count = 0;
      while (receiveOrNull(peer) != null) {
         count++;
      }

      peer.setSoTimeout(2000);
      return count;
   }
}
