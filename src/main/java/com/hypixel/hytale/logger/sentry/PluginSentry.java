/*
 * Decides which registered Sentry handler, if any, receives a severe log record that carries an
 * exception. The choice is keyed by the name of the class loader behind the failure. register and
 * unregister keep a shared map from loader name to a copy-on-write list of handlers, creating the
 * list on first use and dropping it once empty. publish filters the record and collects its cause
 * chain, findHandler picks a loader name from that chain, and getHandler returns the first handler
 * registered under it.
 */
package com.hypixel.hytale.logger.sentry;

import io.sentry.IScopes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Routes log records to the plugin's Sentry instance.
 */
public final class PluginSentry {

    private static final String THIRD_PARTY_CLASS_LOADER_PREFIX = "ThirdParty";
    /**
     * Shared by all threads; compute and computeIfPresent make each add or remove atomic per name,
     * and the copy-on-write lists let getHandler iterate during a registration.
     */
    private static final Map<String, List<HytaleSentryHandler>> HANDLERS = new ConcurrentHashMap<>();
    private static volatile boolean enabled = true;

    private PluginSentry() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        PluginSentry.enabled = enabled;
    }

    @Nonnull
    public static HytaleSentryHandler register(@Nonnull String classLoaderName, @Nonnull IScopes scopes) {
        HytaleSentryHandler handler = new HytaleSentryHandler(scopes);
        handler.setLevel(Level.ALL);
        HANDLERS.compute(classLoaderName, (name, handlers) -> {
            if (handlers == null) {
                handlers = new CopyOnWriteArrayList<>();
            }
            handlers.add(handler);
            return handlers;
        });
        return handler;
    }

    public static void unregister(@Nonnull String classLoaderName, @Nonnull HytaleSentryHandler handler) {
        HANDLERS.computeIfPresent(classLoaderName, (name, handlers) -> {
            handlers.remove(handler);
            // Returning null removes the name from the map, so the isEmpty check in publish is a
            // cheap test for no registrations at all.
            return handlers.isEmpty() ? null : handlers;
        });
    }

    public static void publish(@Nonnull LogRecord record) {
        if (HANDLERS.isEmpty()) {
            return;
        }

        Throwable thrown = record.getThrown();
        // Only records at SEVERE or above with an attached throwable go further, e.g. a WARNING
        // with an exception is dropped here.
        if (thrown == null || record.getLevel().intValue() < Level.SEVERE.intValue()) {
            return;
        }

        ArrayList<Throwable> chain = new ArrayList<>();
        for (Throwable throwable = thrown; throwable != null; throwable = throwable.getCause()) {
            // A cause already collected means the chain loops back on itself, so the record is
            // dropped instead of walked forever.
            if (chain.contains(throwable)) {
                return;
            }
            // Any SkipSentryException in the chain suppresses the whole record, except the
            // third-party subtype, which is only passed over during handler lookup.
            if (throwable instanceof SkipSentryException && !(throwable instanceof ThirdPartySkipSentryException)) {
                return;
            }
            chain.add(throwable);
        }

        HytaleSentryHandler handler = findHandler(chain);
        if (handler != null) {
            handler.publish(record);
        }
    }

    @Nullable
    private static HytaleSentryHandler findHandler(@Nonnull List<Throwable> chain) {
        // Deepest cause first: for A caused by B, B's frames are searched before A's, and the
        // first frame whose loader name has the prefix decides, even when nothing is registered
        // under that name.
        for (int i = chain.size() - 1; i >= 0; i--) {
            Throwable throwable = chain.get(i);
            if (throwable instanceof ThirdPartySkipSentryException) {
                continue;
            }
            for (StackTraceElement element : throwable.getStackTrace()) {
                String classLoaderName = element.getClassLoaderName();
                if (classLoaderName != null && classLoaderName.startsWith(THIRD_PARTY_CLASS_LOADER_PREFIX)) {
                    return getHandler(classLoaderName);
                }
            }
        }
        // Fallback when no stack frame matched: checks the loader of each exception class, again
        // deepest first; a null loader is skipped.
        for (int i = chain.size() - 1; i >= 0; i--) {
            ClassLoader classLoader = chain.get(i).getClass().getClassLoader();
            String classLoaderName = classLoader != null ? classLoader.getName() : null;
            if (classLoaderName != null && classLoaderName.startsWith(THIRD_PARTY_CLASS_LOADER_PREFIX)) {
                return getHandler(classLoaderName);
            }
        }
        return null;
    }

    @Nullable
    private static HytaleSentryHandler getHandler(@Nonnull String classLoaderName) {
        List<HytaleSentryHandler> handlers = HANDLERS.get(classLoaderName);
        if (handlers == null) {
            return null;
        }
        // Only the first registered handler is ever returned; later ones under the same name are
        // not picked here.
        for (HytaleSentryHandler handler : handlers) {
            return handler;
        }
        return null;
    }
}
