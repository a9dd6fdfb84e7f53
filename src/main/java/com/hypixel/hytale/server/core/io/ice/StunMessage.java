/*
 * Builds and reads STUN Binding messages for IceResponder. A message built in code holds a type, a
 * transaction id and an attribute list. toBytes serializes it and back-fills the header length
 * before computing each trailing check value. parse validates the header, walks the attributes,
 * and keeps only those before any integrity or fingerprint attribute, along with the raw bytes and
 * both offsets. checkIntegrity and checkFingerprint recompute over that raw copy.
 */
package com.hypixel.hytale.server.core.io.ice;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A STUN message (RFC 5389): a 20-byte header (type, length, magic cookie, 96-bit transaction id) and TLV attributes
 * padded to 4 bytes. Encoding can close the message with MESSAGE-INTEGRITY (HMAC-SHA1 under a short-term key) and
 * FINGERPRINT (CRC-32 xor 0x5354554e); a parsed message keeps its bytes so both can be checked.
 */
public final class StunMessage {
   public static final int MAGIC_COOKIE = 0x2112A442;
   public static final int HEADER_SIZE = 20;
   public static final int BINDING_REQUEST = 0x0001;
   public static final int BINDING_SUCCESS = 0x0101;
   public static final int ATTR_USERNAME = 0x0006;
   public static final int ATTR_MESSAGE_INTEGRITY = 0x0008;
   public static final int ATTR_XOR_MAPPED_ADDRESS = 0x0020;
   public static final int ATTR_PRIORITY = 0x0024;
   public static final int ATTR_FINGERPRINT = 0x8028;
   public static final int ATTR_ICE_CONTROLLED = 0x8029;
   private static final int FINGERPRINT_XOR = 0x5354554E;
   /**
    * 4-byte attribute header plus the 20-byte HMAC-SHA1.
    */
   private static final int INTEGRITY_SIZE = 24;
   /**
    * 4-byte attribute header plus the 4-byte CRC.
    */
   private static final int FINGERPRINT_SIZE = 8;
   private static final SecureRandom RANDOM = new SecureRandom();
   private final int type;
   @Nonnull
   private final byte[] transactionId;
   @Nonnull
   private final List<Attribute> attributes = new ArrayList<>();
   /** The bytes a parsed message came from, with the offsets of its integrity and fingerprint attributes (-1: none). */
   @Nullable
   private byte[] raw;
   /**
    * Set only by parse. A built message keeps raw null, so checkIntegrity returns false and
    * checkFingerprint returns true for it.
    */
   private int integrityOffset = -1;
   private int fingerprintOffset = -1;

   public StunMessage(int type, @Nonnull byte[] transactionId) {
      this.type = type;
      // The array is stored, not copied, so a success response shares its request's array.
      this.transactionId = transactionId;
   }

   /** A Binding request with a fresh random transaction id. */
   @Nonnull
   public static StunMessage request() {
      byte[] transactionId = new byte[12];
      RANDOM.nextBytes(transactionId);
      return new StunMessage(BINDING_REQUEST, transactionId);
   }

   /** The Binding success response to this request, telling the requester the address it was seen from. */
   @Nonnull
   public StunMessage successResponse(@Nonnull InetSocketAddress mapped) {
      // Reusing the transaction id lets the requester match this response to its check.
      return new StunMessage(BINDING_SUCCESS, this.transactionId).attribute(ATTR_XOR_MAPPED_ADDRESS, this.xorAddress(mapped));
   }

   @Nonnull
   public StunMessage attribute(int attributeType, @Nonnull byte[] value) {
      // Attributes are written in the order added; duplicates are kept, and get returns the first.
      this.attributes.add(new Attribute(attributeType, value));
      return this;
   }

   public int getType() {
      return this.type;
   }

   @Nonnull
   public byte[] getTransactionId() {
      return this.transactionId;
   }

   @Nullable
   public byte[] get(int attributeType) {
      for (Attribute attribute : this.attributes) {
         if (attribute.type == attributeType) {
            return attribute.value;
         }
      }

      return null;
   }

   @Nullable
   public String getUsername() {
      byte[] username = this.get(ATTR_USERNAME);
      return username != null ? new String(username, StandardCharsets.UTF_8) : null;
   }

   /** The address in XOR-MAPPED-ADDRESS, or null when there is none or it cannot be read. */
   @Nullable
   public InetSocketAddress getXorMappedAddress() {
      byte[] value = this.get(ATTR_XOR_MAPPED_ADDRESS);
      // Eight bytes is the smallest valid value: 4 bytes of reserved, family and port, then an
      // IPv4 address.
      if (value == null || value.length < 8) {
         return null;
      } else {
         try {
            byte[] mask = this.xorMask();
            // The port is xored with the cookie's top 16 bits. The family byte is not read; the
            // address length decides the family.
            int port = ((value[2] & 0xFF) << 8 | (value[3] & 0xFF)) ^ (MAGIC_COOKIE >>> 16);
            byte[] address = Arrays.copyOfRange(value, 4, value.length);
            for (int i = 0; i < address.length; i++) {
               // An IPv4 address uses only the cookie part of the mask, while IPv6 uses all 16
               // bytes, including the transaction id.
               address[i] ^= mask[i];
            }

            return new InetSocketAddress(InetAddress.getByAddress(address), port);
         } catch (UnknownHostException e) {
            // Reached when getByAddress rejects a byte count that is not an IPv4 or IPv6 length.
            return null;
         }
      }
   }

   /**
    * True when the message ends with a MESSAGE-INTEGRITY (optionally followed only by a FINGERPRINT) that matches the
    * HMAC-SHA1 under this key of the bytes before it, with the header length counting up to that attribute.
    */
   public boolean checkIntegrity(@Nonnull byte[] key) {
      if (this.raw == null || this.integrityOffset < 0) {
         return false;
      } else {
         byte[] covered = Arrays.copyOf(this.raw, this.integrityOffset);
         // The copy gets the length it had when signed, which ends at the integrity attribute and
         // ignores any fingerprint after it. Integrity at offset 56 gives 56 + 24 - 20 = 60.
         putLength(covered, this.integrityOffset + INTEGRITY_SIZE - HEADER_SIZE);
         byte[] expected = hmac(key, covered);
         // The HMAC follows the attribute's 4-byte type and length.
         byte[] actual = Arrays.copyOfRange(this.raw, this.integrityOffset + 4, this.integrityOffset + INTEGRITY_SIZE);
         return MessageDigest.isEqual(expected, actual);
      }
   }

   /** True when the message has no FINGERPRINT or a correct one. */
   public boolean checkFingerprint() {
      if (this.raw == null || this.fingerprintOffset < 0) {
         return true;
      } else {
         // The stored CRC follows the 4-byte attribute header and is compared with one recomputed
         // over the bytes before it.
         int actual = ByteBuffer.wrap(this.raw, this.fingerprintOffset + 4, 4).getInt();
         return actual == fingerprint(this.raw, this.fingerprintOffset);
      }
   }

   /** The message without MESSAGE-INTEGRITY, closed with a FINGERPRINT. */
   @Nonnull
   public byte[] toBytes() {
      return this.toBytes(null);
   }

   /** The message closed with MESSAGE-INTEGRITY under the key (when given) and a FINGERPRINT. */
   @Nonnull
   public byte[] toBytes(@Nullable byte[] integrityKey) {
      int bodySize = 0;
      for (Attribute attribute : this.attributes) {
         // Each attribute takes a 4-byte header plus its value padded to 4, so a 9-byte USERNAME
         // takes 16.
         bodySize += 4 + padded(attribute.value.length);
      }

      int integritySize = integrityKey != null ? INTEGRITY_SIZE : 0;
      ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + bodySize + integritySize + FINGERPRINT_SIZE);
      // The length is written as 0 and patched later, once per trailing check, because each check
      // must cover a length that includes itself.
      buffer.putShort((short) this.type).putShort((short) 0).putInt(MAGIC_COOKIE).put(this.transactionId);
      for (Attribute attribute : this.attributes) {
         buffer.putShort((short) attribute.type).putShort((short) attribute.value.length).put(attribute.value);
         // Skips the padding; allocate zero-fills, so padding bytes are zero.
         buffer.position(buffer.position() + padded(attribute.value.length) - attribute.value.length);
      }

      // This is the buffer's backing array, so the putLength edits below change the bytes the
      // buffer writes into.
      byte[] bytes = buffer.array();
      if (integrityKey != null) {
         int offset = buffer.position();
         // With a 16-byte body, the length becomes 40 before the HMAC, then 48 before the CRC, for
         // 68 bytes in all.
         putLength(bytes, offset + INTEGRITY_SIZE - HEADER_SIZE);
         byte[] mac = hmac(integrityKey, Arrays.copyOf(bytes, offset));
         buffer.putShort((short) ATTR_MESSAGE_INTEGRITY).putShort((short) 20).put(mac);
      }

      int offset = buffer.position();
      putLength(bytes, offset + FINGERPRINT_SIZE - HEADER_SIZE);
      buffer.putShort((short) ATTR_FINGERPRINT).putShort((short) 4).putInt(fingerprint(bytes, offset));
      return bytes;
   }

   /** Reads a STUN message, or returns null when the bytes are not a well-formed one. */
   @Nullable
   public static StunMessage parse(@Nonnull ByteBuffer datagram) {
      byte[] bytes = new byte[datagram.remaining()];
      // Reading from a duplicate leaves the caller's buffer position unchanged.
      datagram.duplicate().get(bytes);
      // The two top bits of a STUN message are always zero, which tells it apart from other
      // traffic on the same port.
      if (bytes.length < HEADER_SIZE || (bytes[0] & 0xC0) != 0) {
         return null;
      } else {
         ByteBuffer buffer = ByteBuffer.wrap(bytes);
         int type = buffer.getShort() & 0xFFFF;
         int length = buffer.getShort() & 0xFFFF;
         // The header length must be a multiple of 4 and match the datagram exactly; a 68-byte
         // datagram needs length 48.
         if (buffer.getInt() != MAGIC_COOKIE || length % 4 != 0 || HEADER_SIZE + length != bytes.length) {
            return null;
         } else {
            byte[] transactionId = new byte[12];
            buffer.get(transactionId);
            StunMessage message = new StunMessage(type, transactionId);
            message.raw = bytes;

            // The body length is a multiple of 4 and every attribute is padded, so the loop ends
            // exactly at the end of the body.
            while (buffer.remaining() >= 4) {
               int offset = buffer.position();
               int attributeType = buffer.getShort() & 0xFFFF;
               int attributeLength = buffer.getShort() & 0xFFFF;
               // An attribute whose padded value runs past the body rejects the whole message.
               if (padded(attributeLength) > buffer.remaining()) {
                  return null;
               }

               byte[] value = new byte[attributeLength];
               buffer.get(value);
               buffer.position(buffer.position() + padded(attributeLength) - attributeLength);
               if (attributeType == ATTR_MESSAGE_INTEGRITY) {
                  // Only the first integrity counts; anything after it but a fingerprint is ignored (RFC 5389 15.4).
                  if (message.integrityOffset < 0 && message.fingerprintOffset < 0 && attributeLength == 20) {
                     message.integrityOffset = offset;
                  }
               } else if (attributeType == ATTR_FINGERPRINT) {
                  message.fingerprintOffset = offset;
               } else if (message.integrityOffset < 0 && message.fingerprintOffset < 0) {
                  // Attributes after an integrity or fingerprint attribute are skipped, so get and
                  // getUsername see only those the checks cover.
                  message.attributes.add(new Attribute(attributeType, value));
               }
            }

            return message;
         }
      }
   }

   @Nonnull
   private byte[] xorAddress(@Nonnull InetSocketAddress address) {
      byte[] ip = address.getAddress().getAddress();
      byte[] mask = this.xorMask();
      ByteBuffer value = ByteBuffer.allocate(4 + ip.length);
      // Family is 1 for a 4-byte address and 2 for a 16-byte one. The shift binds before ^, so the
      // port is xored with the cookie's top 16 bits.
      value.put((byte) 0).put((byte) (ip.length == 4 ? 1 : 2)).putShort((short) (address.getPort() ^ MAGIC_COOKIE >>> 16));
      for (int i = 0; i < ip.length; i++) {
         value.put((byte) (ip[i] ^ mask[i]));
      }

      return value.array();
   }

   /** The cookie followed by the transaction id: what an address is xor-ed with. */
   @Nonnull
   private byte[] xorMask() {
      // 4 cookie bytes followed by the 12 transaction id bytes.
      return ByteBuffer.allocate(16).putInt(MAGIC_COOKIE).put(this.transactionId).array();
   }

   private static int padded(int length) {
      // Addition binds before &, so this rounds up to a multiple of 4: 9 gives 12, and 8 stays 8.
      return length + 3 & -4;
   }

   private static void putLength(@Nonnull byte[] message, int length) {
      // Writes big-endian into header bytes 2 and 3, keeping only the low 16 bits.
      message[2] = (byte) (length >>> 8);
      message[3] = (byte) length;
   }

   private static int fingerprint(@Nonnull byte[] message, int end) {
      // Works on a copy so the caller's header length stays as it was.
      byte[] covered = Arrays.copyOf(message, end);
      putLength(covered, end + FINGERPRINT_SIZE - HEADER_SIZE);
      CRC32 crc = new CRC32();
      crc.update(covered);
      // The cast keeps the CRC's low 32 bits before the xor.
      return (int) crc.getValue() ^ FINGERPRINT_XOR;
   }

   @Nonnull
   private static byte[] hmac(@Nonnull byte[] key, @Nonnull byte[] data) {
      try {
         Mac mac = Mac.getInstance("HmacSHA1");
         mac.init(new SecretKeySpec(key, "HmacSHA1"));
         return mac.doFinal(data);
      } catch (GeneralSecurityException e) {
         // Wrapped as an unchecked exception so callers need not handle the checked one.
         throw new IllegalStateException("HMAC-SHA1 is not available", e);
      }
   }

   private record Attribute(int type, @Nonnull byte[] value) {
   }
}
