package app.license;

/**
 * The default {@link License} implementation: no license.
 */
public class UnlicensedLicense implements License 
{
    public int status;

    /**
     * @param status This status is returned by {@link #getStatus()}.
     */
    public UnlicensedLicense(final int status)
    {
        this.status = status;
    }

    @Override
    public void close()
    {}

    /**
     * Reports that no license is set.
     */
    @Override
    public boolean validate(final Callback callback)
    {
        // Always reports through the callback, so callers get a message even when no license
        // exists.
        callback.onResult(this, "No license (type " + status + ")", null);
        return true;
    }

    @Override
    public void set(Object licenseKey)
    {
        final String key = (String) licenseKey;
    }

    @Override
    public int getStatus()
    {
        return status;
    }
    
    @Override
    public long getExpiration()
    {
        // Constant -2, the same value MoasLicense uses when no key is set.
        return -2;
    }

    @Override
    public Object get()
    {
        return null;
    }
}
