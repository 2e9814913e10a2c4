package app.stdio;

import app.stdio.platform.SettingsFactory;

/**
 * Platform Characteristics Singleton 
 */
public class Platform
{
    /* Internals */
    public SettingsFactory factory;
    
    public static Platform instance;
    
    /**
     * Constructor
     * 
     * @param factory Android specific device settings factory
     */
    public Platform(SettingsFactory factory)
    {
        this.factory = factory;
    }
    
    /**
     * Singleton instance getter
     * 
     * @return current instance
     */
    public static Platform getInstance()
    {
        // The instance is never created here; callers must assign the static field first or this
        // throws.
        if (instance == null)
            throw new NullPointerException("Internal Error: PlatformCharacteristics instance must be created before use!");
        return instance;
    }
}
