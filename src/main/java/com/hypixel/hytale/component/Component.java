/*
 * Every component must support clone, which the store uses to copy an entity's data; the signature
 * allows a null result.
 */
package com.hypixel.hytale.component;

import javax.annotation.Nullable;

/**
 * Data attached to one entity of a store of type {@code ECS_TYPE}. Copies are made with {@link #clone()} whenever an
 * entity is cloned or snapshotted for saving.
 */
public interface Component<ECS_TYPE> extends Cloneable {
   @Nullable
   Component<ECS_TYPE> clone();
}
