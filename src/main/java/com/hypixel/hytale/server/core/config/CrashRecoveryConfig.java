/*
 * Holds a world's crash-recovery settings as decoded from configuration by its codec. Every field
 * is nullable, so a key missing from the config stays null. The getters then substitute defaults,
 * except the mode, which is returned as-is for the caller to decide. The codec's validators bound
 * attempts and delay and keep the fallback from being Reload.
 */
package com.hypixel.hytale.server.core.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.server.core.universe.world.WorldCrashRecovery;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CrashRecoveryConfig {
    public static final int DEFAULT_MAX_ATTEMPTS = 3;
    public static final int DEFAULT_RETRY_DELAY_SECONDS = 5;
    public static final WorldCrashRecovery DEFAULT_FALLBACK = WorldCrashRecovery.Shutdown;
    public static final int MAX_ATTEMPTS_LIMIT = 100;
    public static final int RETRY_DELAY_SECONDS_LIMIT = 3600;
    /**
     * Each key is optional; a decoded value that fails its validator is rejected by the codec
     * rather than clamped.
     */
    @Nonnull
    public static final Codec<CrashRecoveryConfig> CODEC = BuilderCodec.builder(CrashRecoveryConfig.class, CrashRecoveryConfig::new)
            .append(
                    new KeyedCodec<>("Mode", new EnumCodec<>(WorldCrashRecovery.class)),
                    (o, v) -> o.mode = v,
                    o -> o.mode
            )
            .documentation("The action taken when the world crashes. One of None, Reload or Shutdown. If unset, the default world uses the singleplayer or dedicated default. Any other world with this block reloads.")
            .add()
            .append(
                    new KeyedCodec<>("MaxAttempts", Codec.INTEGER),
                    (o, v) -> o.maxAttempts = v,
                    o -> o.maxAttempts
            )
            .addValidator(Validators.range(1, MAX_ATTEMPTS_LIMIT))
            .documentation("The number of reload attempts before the fallback runs. Reload only.")
            .add()
            .append(
                    new KeyedCodec<>("RetryDelaySeconds", Codec.Units.SECONDS_INTEGER),
                    (o, v) -> o.retryDelaySeconds = v,
                    o -> o.retryDelaySeconds
            )
            .addValidator(Validators.range(1, RETRY_DELAY_SECONDS_LIMIT))
            .documentation("The delay in seconds before a reload attempt. Reload only.")
            .add()
            .append(
                    new KeyedCodec<>("Fallback", new EnumCodec<>(WorldCrashRecovery.class)),
                    (o, v) -> o.fallback = v,
                    o -> o.fallback
            )
            .addValidator(Validators.notEqual(WorldCrashRecovery.Reload))
            .documentation("The action after the reload attempts run out. One of None or Shutdown. Reload only.")
            .add()
            .build();
    @Nullable
    private WorldCrashRecovery mode;
    @Nullable
    private Integer maxAttempts;
    @Nullable
    private Integer retryDelaySeconds;
    @Nullable
    private WorldCrashRecovery fallback;

    @Nullable
    public WorldCrashRecovery getMode() {
        // Null means no mode was configured; no default is applied here.
        return this.mode;
    }

    public int getMaxAttempts() {
        // An unset count gives 3, the same value as DEFAULT_MAX_ATTEMPTS; a configured value is
        // returned unchanged, having already passed the range check.
        return this.maxAttempts != null ? this.maxAttempts : 3;
    }

    public int getRetryDelaySeconds() {
        // An unset delay gives 5 seconds, matching DEFAULT_RETRY_DELAY_SECONDS.
        return this.retryDelaySeconds != null ? this.retryDelaySeconds : 5;
    }

    @Nonnull
    public WorldCrashRecovery getFallback() {
        // Unset falls back to Shutdown through DEFAULT_FALLBACK.
        return this.fallback != null ? this.fallback : DEFAULT_FALLBACK;
    }
}
