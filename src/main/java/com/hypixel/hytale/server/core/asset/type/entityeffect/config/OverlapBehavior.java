/*
 * Lists the three rules for reapplying an active effect; EntityEffect uses IGNORE when an asset
 * names none.
 */
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

/**
 * What applying an effect does to the same effect already active: restart it, add to its duration, or leave it.
 */
public enum OverlapBehavior {
   OVERWRITE,
   EXTEND,
   IGNORE;
}
