package app.billing;

/**
 * Interface specifying the BillingConnection contract.
 */
public interface BillingConnection {

  /**
   * SKU Connection State
   */
  public static enum ConnectionState {
    /** no connection started */
    NoConnection,
    /** connection request sent */
    RequestSent,
    /** response received */
    ResponseReceived,
    /** valid response received */
    ResponseValid
  }

  ConnectionState getConnectionState();

  String getActivationCode();
}
