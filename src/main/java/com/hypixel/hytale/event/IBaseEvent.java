package com.hypixel.hytale.event;

/**
 * An event of the event bus. Listeners may register for all events of a class or only for those dispatched with one
 * key of type {@code KeyType} ({@link Void} for events without keys).
 */
public interface IBaseEvent<KeyType> {
}
