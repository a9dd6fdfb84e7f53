/*
 * Checks that a severe log record whose thrown exception came from a class defined by a named
 * class loader produces an event on the Sentry handler registered under that loader's name. A
 * dynamic proxy implements IScopes and keeps every event passed to captureEvent, so the test can
 * count captures after each publish. The handler is registered before any record is published. It
 * is unregistered in a finally block, so a failed assertion does not leave it registered.
 */
package com.hypixel.hytale.logger.sentry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.sentry.IScopes;
import io.sentry.SentryEvent;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class PluginSentryTest {
   /** Loaded again by a class loader named like a third-party plugin's, so its frames name that loader. */
   public static class Thrower implements Runnable {
      @Override
      public void run() {
         throw new IllegalStateException("plugin failure");
      }
   }

   @Test
   void severeRecordsGoToThePluginOfTheThrowingLoader() throws Exception {
      List<SentryEvent> captured = new ArrayList<>();
      // Every IScopes call reaches this lambda: captureEvent arguments are appended to captured,
      // methods returning boolean answer true, and every other method returns null.
      IScopes scopes = (IScopes) Proxy.newProxyInstance(IScopes.class.getClassLoader(), new Class<?>[]{IScopes.class}, (proxy, method, args) -> {
         if (method.getName().equals("captureEvent")) {
            captured.add((SentryEvent) args[0]);
         }
         return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
      });
      // The name "ThirdPartyTest" matches the name given to the class loader in
      // throwFromPluginLoader, which is what links the thrown exception to this handler.
      HytaleSentryHandler handler = PluginSentry.register("ThirdPartyTest", scopes);
      try {
         Throwable failure = throwFromPluginLoader();
         PluginSentry.publish(record(Level.SEVERE, failure));
         assertEquals(1, captured.size());
         // The event carries the record's own message text, "failed", as set in record().
         assertEquals("failed", captured.getFirst().getMessage().getMessage());

         // The next three records are expected to produce no event: a WARNING level, a
         // SkipSentryException wrapper, and an exception created in the test's own class. The
         // count stays at 1.
         PluginSentry.publish(record(Level.WARNING, failure));
         PluginSentry.publish(record(Level.SEVERE, new SkipSentryException(failure)));
         PluginSentry.publish(record(Level.SEVERE, new IllegalStateException("server's own")));
         assertEquals(1, captured.size());

         // The third-party wrapper only steps aside when choosing the handler.
         PluginSentry.publish(record(Level.SEVERE, new ThirdPartySkipSentryException(failure)));
         // The third-party wrapper still selects this handler through its cause, and an event is
         // captured, so the count rises to 2.
         assertEquals(2, captured.size());
      } finally {
         PluginSentry.unregister("ThirdPartyTest", handler);
      }
   }

   private static LogRecord record(Level level, Throwable thrown) {
      // Every record shares the message "failed"; only the level and the thrown exception vary
      // between calls.
      LogRecord record = new LogRecord(level, "failed");
      record.setThrown(thrown);
      return record;
   }

   private static Throwable throwFromPluginLoader() throws Exception {
      // The child loader takes the parent's class file bytes for Thrower and defines Thrower
      // itself instead of delegating. The resulting class, and the stack frames it throws from,
      // belong to a loader named "ThirdPartyTest".
      ClassLoader loader = new ClassLoader("ThirdPartyTest", PluginSentryTest.class.getClassLoader()) {
         @Override
         protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Every class other than Thrower is delegated to the parent as usual, including
            // Runnable and the JDK classes that the defined Thrower links against.
            if (!name.equals(Thrower.class.getName())) {
               return super.loadClass(name, resolve);
            }
            // The resource path comes from the binary name, with each dot turned into a slash and
            // ".class" appended; the nested class keeps its '$' separator.
            try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
               byte[] bytes = in.readAllBytes();
               return this.defineClass(name, bytes, 0, bytes.length);
            } catch (java.io.IOException e) {
               throw new ClassNotFoundException(name, e);
            }
         }
      };
      // The cast targets Runnable, which both loaders share through the parent. Casting to Thrower
      // would fail, because the loader-defined Thrower is a different runtime class from the
      // test's own Thrower.
      Runnable thrower = (Runnable) loader.loadClass(Thrower.class.getName()).getConstructor().newInstance();
      try {
         thrower.run();
         // This line is reached only if run() returns normally, which the thrown
         // IllegalStateException is expected to prevent.
         throw new AssertionError("expected a failure");
      } catch (IllegalStateException e) {
         return e;
      }
   }
}
