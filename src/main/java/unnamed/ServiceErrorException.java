/*
 * Exception that adds a numeric error code to the message and Intent held by IntentErrorException.
 */
package unnamed;

import android.content.Intent;

public final class ServiceErrorException extends IntentErrorException
{
  public final int errorCode;

  public ServiceErrorException(int errorCode, String message, Intent intent)
  {
    super(message, intent);
    this.errorCode = errorCode;
  }

  private int getErrorCode()
  {
    return this.errorCode;
  }
}
