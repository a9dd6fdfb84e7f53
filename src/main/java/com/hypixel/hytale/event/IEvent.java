package com.hypixel.hytale.event;

/**
 * An event dispatched synchronously on the dispatching thread.
 */
public interface IEvent<KeyType> extends IBaseEvent<KeyType> {
}
