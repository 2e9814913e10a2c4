/*
 * Local service variant. It reads its configuration name from string resources and builds its
 * internal license through GetBlueAppContext only when the device application was constructed as
 * enabled.
 */
package com.milerio.android.getblue.device;

import com.milerio.android.getblue.context.GetBlueAppContext;
import com.milerio.android.res.StringResources;
import com.milerio.getblue.android.service.GetBlueServiceLocal;

public class GetBlueDeviceLocalService extends GetBlueServiceLocal {

	@Override
	protected final String getConfigName() {
		return getString(StringResources.configName);
	}

	@Override
	protected final com.milerio.licensing.License createInternalLicense() {
		// The cast requires the running application class to extend GetBlueDeviceApplication.
		GetBlueDeviceApplication application = (GetBlueDeviceApplication)getApplication();
		GetBlueAppContext appContext = (GetBlueAppContext)application.getAppContext();
		// A disabled application yields null instead of a license.
		return application.isEnabled() ? appContext.createLicense(true) : null;
	}

}
