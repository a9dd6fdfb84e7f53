/*
 * A functional interface, so a lambda or method reference can supply the mapping.
 */
package com.hypixel.hytale.builtin.worldgen.util.condition.flag;

/**
 * Maps an int (such as a biome id) to a set of flag bits.
 */
@FunctionalInterface
public interface Int2FlagsCondition {
   int eval(int value);
}
