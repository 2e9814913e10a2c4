/*
 * Clickable text span that opens a fixed web page in whatever app handles viewing it, or shows a
 * short toast when no such app is installed.
 */
package app.valnemex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.milerio.android.bluescanner.full.R;

public class HomepageLinkSpan extends ClickableSpan
{
    public final ValneMexDialog owner ;

    public HomepageLinkSpan(ValneMexDialog owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(View widget)
    {
        Context activity = this.owner.getActivity();

        Intent iSubscribe = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://www.vendor.example/en/software/mobile-data-acquisition/wireless-barcode-scanner/overview/Default.aspx"));
        // Checking for a handler first avoids the exception startActivity throws when none exists;
        // the toast uses the application context rather than the activity.
        if(iSubscribe.resolveActivity(activity.getPackageManager()) != null)
        {
            iSubscribe.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(iSubscribe);
        } else {
            Toast.makeText(
                activity.getApplicationContext(),
                R.string.commons_error_no_homepage,
                Toast.LENGTH_SHORT
            ).show();
        }
    }
}
