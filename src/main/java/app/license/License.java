package app.license;

/**
 * Implementations report expiration as a long where negative values mark states rather than times;
 * the shown code uses -1 for a key that is set but not checked and -2 when there is no key.
 */
public interface License<T>
{
    /**
     * Receives the outcome of validate; cause is null unless validation threw.
     */
    public interface Callback
    {
        void onResult(License<?> license, String message, Throwable cause);
    }

    void close();

    /**
     * Sets the managed license value.
     * @param licenseKey the license value
     */
    void set(T licenseKey);

    /**
     * Checks the current license value and reports the result through the callback.
     * @return The result of the check as reported by the implementation.
     */
    boolean validate(Callback callback);

    /**
     * @return The license status.
     */
    int getStatus();

    /**
     * @return The expiration of the license; negative values are special states.
     */
    long getExpiration();

    /**
     * @return Returns the current license value
     * */
    T get();
}
