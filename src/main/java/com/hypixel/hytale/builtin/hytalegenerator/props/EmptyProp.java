/*
 * A singleton: the private constructor leaves INSTANCE as the only EmptyProp.
 */
package com.hypixel.hytale.builtin.hytalegenerator.props;

import javax.annotation.Nonnull;

/**
 * The prop that places nothing.
 */
public final class EmptyProp extends Prop {
   @Nonnull
   public static final EmptyProp INSTANCE = new EmptyProp();

   private EmptyProp() {
   }
}
