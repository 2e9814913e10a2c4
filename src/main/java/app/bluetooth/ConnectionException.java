/*
 * Checked exception for connection failures whose message also reports the message of its cause.
 */
package app.bluetooth;

public class ConnectionException
  extends Exception
{
  public ConnectionException(String str)
  {
    super(str);
  }
  
  public ConnectionException(String str, Throwable cause)
  {
    super(str, cause);
  }
  
  /**
   * A message M with a cause whose message is C yields "M caused by C". With no cause, or a cause
   * without a message, the plain text is returned.
   */
  public String getMessage()
  {
  	Throwable cause = super.getCause();
    String m2 = null != cause ? cause.getMessage() : null;
   
    return null != m2 ? super.getMessage() + " caused by " + m2 : super.getMessage();
   
  }
}
