package app.stdio;

/**
 * StdIO Data Source Overflow Policy.
 */
public enum OverflowPolicy
{
    /** Indefinitely grow Buffer */
    GROW,
    
    /** Block until space is available */
    BLOCK,
    
    /** Discard new item when full */
    DISCARD,
    
    /** Overwrite oldest item */
    OVERWRITE;
}
