/*
 * Wraps a call to the owner's startDevice in a Runnable, so device start-up can be posted or
 * scheduled for later.
 */
package c.d.a.f.editor;

/**
 * Runnable that calls {@link StdIOServiceManager#startDevice()}.
 */
public class StatusUpdater implements Runnable {
	/**
	 * Set once in the constructor; if it is null, each run throws a NullPointerException.
	 */
	public final StdIOServiceManager owner;

	public StatusUpdater(StdIOServiceManager owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.startDevice();
	}
}
