/*
 * Package-private source of a legacy entity UUID, which may be null.
 */
package com.hypixel.hytale.server.spawning.beacons;

import java.util.UUID;

import javax.annotation.Nullable;

interface LegacyEntityUuid {
   @Nullable
   UUID takeLegacyUuid();
}
