package com.hypixel.hytale.lib.quiche;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Platform helpers for {@link Quiche}.
 */
public final class QuichePlatform {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private QuichePlatform() {
    }

    /**
     * Returns whether the current OS and architecture are supported.
     */
    public static boolean isSupported() {
        return nativeResourcePath() != null;
    }

    /**
     * Returns the packaged resource path of the native library for the current platform, e.g.
     * {@code /native/linux-x64/libquiche.so}, or {@code null} if the platform is not supported.
     */
    @Nullable
    static String nativeResourcePath() {
        return nativeResourcePath(System.getProperty("os.name"), System.getProperty("os.arch"));
    }

    @Nullable
    static String nativeResourcePath(String osName, String arch) {
        // Locale.ROOT keeps lowercasing independent of the default locale, so names with an "I"
        // still match.
        String os = osName.toLowerCase(Locale.ROOT);
        String normalizedArch = arch.toLowerCase(Locale.ROOT);
        // JVMs report 64-bit x86 as either "amd64" or "x86_64"; both are accepted.
        boolean x64 = "amd64".equals(normalizedArch) || "x86_64".equals(normalizedArch);
        if (os.contains("linux")) {
            if (x64) {
                return "/native/linux-x64/libquiche.so";
            }
        } else if (os.contains("mac") || os.contains("darwin")) {
            // Only Apple Silicon is packaged; Intel macs fall through to null.
            if ("aarch64".equals(normalizedArch)) {
                return "/native/osx-arm64/libquiche.dylib";
            }
        } else if (os.contains("win")) {
            if (x64) {
                return "/native/win-x64/quiche.dll";
            }
        }
        return null;
    }
}
