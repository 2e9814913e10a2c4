/*
 * Clickable text span that asks AppUtils to open the wireless app mode from the owning dialog's
 * activity when tapped.
 */
package app.valnemex;

import android.text.style.ClickableSpan;
import android.view.View;

import app.config.AppConfig;
import app.core.main.config.AppUtils;

public class WirelessLinkSpan extends ClickableSpan
{
    public final ValneMexDialog owner ;

    public WirelessLinkSpan(ValneMexDialog owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(View widget)
    {
        AppUtils.openForAppMode(this.owner.getActivity(), AppConfig.AppMode.WIRELESS);
    }
}
