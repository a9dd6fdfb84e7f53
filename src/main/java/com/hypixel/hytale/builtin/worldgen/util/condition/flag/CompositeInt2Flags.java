/*
 * Computes an int of flags for a value by folding the flags of matching conditions into a default.
 */
package com.hypixel.hytale.builtin.worldgen.util.condition.flag;

import com.hypixel.hytale.procedurallib.condition.IIntCondition;

import javax.annotation.Nonnull;

/**
 * Starts from the default flags and, for each condition that holds for the value, combines its
 * flag in with its operator.
 */
public record CompositeInt2Flags(int defaultResult, @Nonnull FlagCondition[] conditions) implements Int2FlagsCondition {
   @Override
   public int eval(int value) {
      // Conditions apply in array order, and each operator receives the flags built so far, so
      // order matters for operators that are not commutative. With no match, the default comes
      // back unchanged.
      int result = this.defaultResult;

      for (FlagCondition condition : this.conditions) {
         if (condition.condition().eval(value)) {
            result = condition.operator().apply(result, condition.flag());
         }
      }

      return result;
   }

   public record FlagCondition(@Nonnull IIntCondition condition, @Nonnull FlagOperator operator, int flag) {
   }
}
