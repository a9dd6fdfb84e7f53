// Stand-in for the native QUIC library (lib/quiche), which no registry serves: it carries no QUIC, only the UDP port.
package com.hypixel.hytale.lib.quiche;

import com.hypixel.hytale.protocol.io.ServerListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A UDP port the server listens on. Each datagram that looks like STUN (first two bits zero and the magic cookie at
 * bytes 4-7) goes to the installed STUN handler; every other datagram is dropped.
 */
public class QuicheListener implements ServerListener, AutoCloseable {
   private static final int STUN_MAGIC_COOKIE = 0x2112A442;
   @Nonnull
   private final DatagramChannel channel;
   @Nonnull
   private final Thread receiver;
   @Nullable
   private volatile BiConsumer<ByteBuffer, InetSocketAddress> stunHandler;

   public QuicheListener(@Nonnull InetSocketAddress bindAddress) throws IOException {
      this.channel = DatagramChannel.open().bind(bindAddress);
      this.receiver = Thread.ofPlatform().daemon().name("QuicheListener " + bindAddress).start(this::receive);
   }

   @Nullable
   public SocketAddress localAddress() {
      try {
         return this.channel.getLocalAddress();
      } catch (IOException e) {
         return null;
      }
   }

   public void setStunHandler(@Nullable BiConsumer<ByteBuffer, InetSocketAddress> stunHandler) {
      this.stunHandler = stunHandler;
   }

   public void sendDatagram(@Nonnull ByteBuffer datagram, @Nonnull SocketAddress target) throws IOException {
      this.channel.send(datagram, target);
   }

   private void receive() {
      ByteBuffer buffer = ByteBuffer.allocate(65536);

      while (this.channel.isOpen()) {
         try {
            buffer.clear();
            InetSocketAddress source = (InetSocketAddress) this.channel.receive(buffer);
            buffer.flip();
            BiConsumer<ByteBuffer, InetSocketAddress> handler = this.stunHandler;
            if (handler != null && buffer.remaining() >= 20 && (buffer.get(0) & 0xC0) == 0 && buffer.getInt(4) == STUN_MAGIC_COOKIE) {
               ByteBuffer datagram = ByteBuffer.allocate(buffer.remaining());
               datagram.put(buffer).flip();
               handler.accept(datagram, source);
            }
         } catch (ClosedChannelException e) {
            return;
         } catch (IOException | RuntimeException e) {
            // A failing datagram is dropped; the port keeps listening.
         }
      }
   }

   @Override
   public void close() throws IOException {
      this.channel.close();
   }
}
