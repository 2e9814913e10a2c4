/*
 * Stages of the service binding, declared from unbound to fully bound.
 */
package app.stdio.service;

public enum ServiceState {
    DISCONNECTED, CONNECTING, CONNECTED
}
