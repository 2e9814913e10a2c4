/*
 * Request kinds; four of them fill the "type" field of outgoing JSON.
 */
package app.login.json;

public enum ConnectionPhase {
    NOT_INIT, CONNECTTO, MESSAGE, GETCONNECTIONS, DISCONNECTFROM;

}
