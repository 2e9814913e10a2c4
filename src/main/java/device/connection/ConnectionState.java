package device.connection;

/**
 * 	States of device connection.
 */
public enum ConnectionState
{
	/**
	 * Order matters: isActive() treats every constant after STOPPED as active.
	 */
	UNKNOWN, 	/** no info about data source	 */
	DISABLED,	/** device disabled */
	ERROR,		/** on unrecoverable error */
	STOPPED,	/** stable state */
	STARTING,	/** intermediate state */
	STARTED,	/** stable state */
	RECONNECTING,	/** specific intermediate state */
	STOPPING;		/** intermediate state */
	
	/**
	 * True for STARTING, STARTED, RECONNECTING and STOPPING; inserting constants shifts this.
	 */
	public boolean isActive() { return this.ordinal() > STOPPED.ordinal(); }
	public boolean isStoppedOrError() { return this == STOPPED || this == ERROR; }
	public boolean isStoppingOrStopped() { return this == STOPPING || this == STOPPED; }
}
