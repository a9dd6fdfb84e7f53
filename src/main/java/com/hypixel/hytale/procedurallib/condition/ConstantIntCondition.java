/*
 * Two shared instances that answer every int with a fixed result and ignore the value. The private
 * constructor keeps DEFAULT_TRUE and DEFAULT_FALSE the only instances.
 */
package com.hypixel.hytale.procedurallib.condition;

/**
 * The int conditions that always or never hold.
 */
public final class ConstantIntCondition implements IIntCondition {
   public static final ConstantIntCondition DEFAULT_TRUE = new ConstantIntCondition(true);
   public static final ConstantIntCondition DEFAULT_FALSE = new ConstantIntCondition(false);
   private final boolean result;

   private ConstantIntCondition(boolean result) {
      this.result = result;
   }

   @Override
   public boolean eval(int value) {
      return this.result;
   }
}
