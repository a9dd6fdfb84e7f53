/*
 * Shared constants exposed through joml's read-only Vector2ic interface, which offers no setters;
 * copy one into a Vector2i to modify it.
 */
package com.hypixel.hytale.math.vector;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/**
 * Read-only constants for joml's {@link Vector2i}.
 */
public final class Vector2iUtil {
   public static final Vector2ic ZERO = new Vector2i();
   public static final Vector2ic ALL_ONES = new Vector2i(1, 1);

   private Vector2iUtil() {
   }
}
