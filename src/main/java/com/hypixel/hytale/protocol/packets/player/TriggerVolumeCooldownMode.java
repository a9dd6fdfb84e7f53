/*
 * Maps the two cooldown modes to and from their integer wire values.
 */
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.io.ProtocolException;

public enum TriggerVolumeCooldownMode {
    PerEntity(0),
    Total(1);

    public static final TriggerVolumeCooldownMode[] VALUES = values();
    private final int value;

    private TriggerVolumeCooldownMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * The wire value is used directly as an index into VALUES, so each constant's value must match
     * its declaration position; 1 gives Total, while 2 or -1 throws.
     */
    public static TriggerVolumeCooldownMode fromValue(int value) {
        if (value >= 0 && value < VALUES.length) {
            return VALUES[value];
        } else {
            throw ProtocolException.invalidEnumValue("TriggerVolumeCooldownMode", value);
        }
    }
}
