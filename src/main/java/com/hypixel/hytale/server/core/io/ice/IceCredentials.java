/*
 * Pairs a ufrag with its password; key() yields the password's UTF-8 bytes, which StunMessage uses
 * as the HMAC key.
 */
package com.hypixel.hytale.server.core.io.ice;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * One side's ICE username fragment and password. The password is the short-term key that side's STUN messages are
 * signed with.
 */
public record IceCredentials(@Nonnull String ufrag, @Nonnull String password) {
   @Nonnull
   public byte[] key() {
      return this.password.getBytes(StandardCharsets.UTF_8);
   }
}
