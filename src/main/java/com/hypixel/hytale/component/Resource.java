/*
 * Copying a resource goes through clone, which may return null.
 */
package com.hypixel.hytale.component;

import javax.annotation.Nullable;

/**
 * Data held once per store of type {@code ECS_TYPE} rather than per entity.
 */
public interface Resource<ECS_TYPE> extends Cloneable {
   @Nullable
   Resource<ECS_TYPE> clone();
}
