/*
 * Keeps, for each event class, one list of global listeners and a map from key to keyed listeners,
 * all in concurrent collections. register wraps each listener in its own entry and returns an
 * action that removes exactly that entry. dispatchFor copies the current listeners into a fixed
 * list, so a dispatcher does not see listeners registered or removed after it was made. Getting a
 * new dispatcher picks up such changes.
 */
package com.hypixel.hytale.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The server's event bus: listeners by event class, either for every event of the class or for one key. A dispatch
 * runs the keyed listeners of its key first, then the global ones, each in registration order.
 */
public class EventBus {
   @Nonnull
   private final Map<Class<?>, EventBus.Listeners> listeners = new ConcurrentHashMap<>();

   /** Registers a listener for every event of the class; the returned action removes it. */
   @Nonnull
   public <E extends IBaseEvent<?>> Runnable register(@Nonnull Class<? super E> eventClass, @Nonnull Consumer<? super E> listener) {
      return this.register(eventClass, null, listener);
   }

   /** Registers a listener for the events of the class dispatched with the key (all of them for a null key). */
   @Nonnull
   @SuppressWarnings("unchecked")
   public <E extends IBaseEvent<?>> Runnable register(@Nonnull Class<? super E> eventClass, @Nullable Object key, @Nonnull Consumer<? super E> listener) {
      EventBus.Listeners forClass = this.listeners.computeIfAbsent(eventClass, c -> new EventBus.Listeners());
      // A null key selects the global list. Any other key gets its own list, made on first use and
      // left in the map even after its last listener is removed.
      List<Consumer<Object>> list = key == null ? forClass.global : forClass.keyed.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
      // Each call makes a fresh wrapper, so a listener registered twice has two entries, and each
      // one is removed only by its own returned action.
      Consumer<Object> entry = event -> listener.accept((E) event);
      list.add(entry);
      return () -> list.remove(entry);
   }

   /** The dispatcher for events of the class that carry no key. */
   @Nonnull
   public <E extends IBaseEvent<?>, R> IEventDispatcher<E, R> dispatchFor(@Nonnull Class<? super E> eventClass) {
      return this.dispatchFor(eventClass, null);
   }

   /** The dispatcher for events of the class dispatched with the key; a dispatch returns the event itself. */
   @Nonnull
   @SuppressWarnings("unchecked")
   public <E extends IBaseEvent<?>, R> IEventDispatcher<E, R> dispatchFor(@Nonnull Class<? super E> eventClass, @Nullable Object key) {
      EventBus.Listeners forClass = this.listeners.get(eventClass);
      List<Consumer<Object>> targets = new ArrayList<>();
      if (forClass != null) {
         if (key != null) {
            List<Consumer<Object>> keyed = forClass.keyed.get(key);
            if (keyed != null) {
               targets.addAll(keyed);
            }
         }
         // Global listeners are appended after the keyed ones, so for key K the order is K's
         // listeners and then the global ones. With a null key only the global ones run.
         targets.addAll(forClass.global);
      }
      return new IEventDispatcher<>() {
         @Override
         public boolean hasListener() {
            return !targets.isEmpty();
         }

         @Nonnull
         @Override
         public R dispatch(@Nonnull E event) {
            for (Consumer<Object> target : targets) {
               target.accept(event);
            }
            return (R) event;
         }
      };
   }

   private static final class Listeners {
      private final List<Consumer<Object>> global = new CopyOnWriteArrayList<>();
      private final Map<Object, List<Consumer<Object>>> keyed = new ConcurrentHashMap<>();
   }
}
