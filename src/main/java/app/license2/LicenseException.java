package app.license2;

/** Flags the result of an operation on a {@link MoasLicense}:<br />
 * If an operation was not succesfull, instances holding more details are thrown.
 * 
 * */
public class LicenseException extends Exception
{
    public String detail;

    public LicenseException(final String message)
    {
        super(message);
    }

    public LicenseException(final String message, final String detail)
    {
        super(message);
        this.detail = detail;
    }

    public LicenseException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Falls back to the exception message when no detail was given, so the result is null only
     * when both are null.
     */
    public String getDetail()
    {
        return detail == null ? super.getMessage() : detail;
    }
}
