/*
 * Declares an empty interface for history listeners, with no methods.
 */
package app.action.processor;

public interface HistoryListener {
}
