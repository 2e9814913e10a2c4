/*
 * Application base for device editions. The enabled flag is fixed when the application is
 * constructed, and the app context is always a GetBlueAppContext. Subclasses supply the launch
 * intent and may override the placeholder version and edition names.
 */
package com.milerio.android.getblue.device;

import android.content.Intent;

import com.milerio.android.TApplication;
import com.milerio.android.context.AppContext;
import com.milerio.android.getblue.context.GetBlueAppContext;

public abstract class GetBlueDeviceApplication extends TApplication {
	
	private boolean enabled;
	
	/**
	 * Creates a device application.
	 * @param enabled true if device is enabled 
	 */
	public GetBlueDeviceApplication(boolean enabled) {
		this.enabled = enabled;
	}
	
	public final boolean isEnabled() {
		return enabled;
	}
	
	public String getVersionName() {
		return "<invalid>";
	}
	
	public String getEditionName() {
		return "<invalid>";
	}
	
	public String getAppPackage() {
		return getPackageName();
	}

	@Override
	protected final AppContext createAppContext() {
		// This is final because both device services cast the app context to GetBlueAppContext,
		// and any other context type would fail at that cast.
		return new GetBlueAppContext(this);
	}
	
	public abstract Intent getLaunchIntent();

}
