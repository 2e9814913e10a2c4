/*
 * Declaration order matters: unbind compares ordinals against CONNECTING.
 */
package app.history.client;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED;
}
