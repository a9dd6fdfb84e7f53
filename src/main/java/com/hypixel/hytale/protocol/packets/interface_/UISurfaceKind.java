/*
 * Lists the UI surfaces a packet can target, each with its one-byte wire value.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.ProtocolException;

/** Selects which UI surface a packet targets: the page or the HUD. */
public enum UISurfaceKind {
    Page(0),
    Hud(1);

    public static final UISurfaceKind[] VALUES = values();
    private final int value;

    private UISurfaceKind(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Indexes VALUES directly, which works because each wire value equals its constant's ordinal;
     * any value outside 0 to 1 throws.
     */
    public static UISurfaceKind fromValue(int value) {
        if (value >= 0 && value < VALUES.length) {
            return VALUES[value];
        }
        throw ProtocolException.invalidEnumValue("UISurfaceKind", value);
    }
}
