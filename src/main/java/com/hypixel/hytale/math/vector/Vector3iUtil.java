/*
 * Shared constants exposed through joml's read-only Vector3ic interface, which offers no setters;
 * copy one into a Vector3i to modify it.
 */
package com.hypixel.hytale.math.vector;

import org.joml.Vector3i;
import org.joml.Vector3ic;

/**
 * Read-only constants for joml's {@link Vector3i}.
 */
public final class Vector3iUtil {
   public static final Vector3ic ZERO = new Vector3i();
   public static final Vector3ic ALL_ONES = new Vector3i(1, 1, 1);

   private Vector3iUtil() {
   }
}
