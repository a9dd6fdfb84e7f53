package com.hypixel.hytale.protocol.io;

/**
 * A network endpoint the server accepts connections on. The server manager keeps the list of them;
 * callers tell the kinds apart by their class.
 */
public interface ServerListener {
}
