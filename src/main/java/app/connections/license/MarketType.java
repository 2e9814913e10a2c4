package app.connections.license;

/**
 * Defines the <i>market</i> this app is delivered through to the user.
 */
public enum MarketType {
	/** Invalid market type, used if no market type has been specified.*/
	Invalid,
	/**
	 * Order matters if ordinals are stored; new values belong at the end.
	 */
	GOOGLE_MARKET_FULL,
	GOOGLE_MARKET_DEMO,
	MOAS
}
