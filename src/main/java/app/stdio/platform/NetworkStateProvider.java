/*
 * Reports the state of the active network as an AdapterState, using the ConnectivityManager looked
 * up once from the context when the object is built.
 */
package app.stdio.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.stdio.provider.AdapterState;
import app.stdio.provider.NetworkProvider;

/**
 * Network status provider implementation.
 */
public class NetworkStateProvider implements NetworkProvider
{
    public ConnectivityManager connectivityManager;
    
    /**
     * Constructor.
     * 
     * @param context the Service / Application Context
     */
    public NetworkStateProvider(Context context)
    {
        // If the lookup returns null, every getState call answers NOT_AVAILABLE.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    /**
     * @return the current network State.
     */
    public AdapterState getState()
    {
        // This default also covers having no active network at all, when getActiveNetworkInfo
        // returns null.
        AdapterState state = AdapterState.NOT_AVAILABLE;
        if (this.connectivityManager != null)
        {
            try
            {
                NetworkInfo info = this.connectivityManager.getActiveNetworkInfo();
                if (info != null)
                {
                    switch (info.getState())
                    {
                        // SUSPENDED counts as READY along with CONNECTED. The transitional
                        // CONNECTING and DISCONNECTING states count as DISABLED along with
                        // DISCONNECTED.
                        case CONNECTED:
                        case SUSPENDED:
                            state = AdapterState.READY;
                            break;
                            
                        case CONNECTING:
                        case DISCONNECTING:
                        case DISCONNECTED:
                            state = AdapterState.DISABLED;
                            break;
                            
                        // Any other NetworkInfo.State, such as UNKNOWN, maps to UNKNOWN.
                        default:
                            state = AdapterState.UNKNOWN;
                    }
                }
            }
            catch (SecurityException sex)
            {
                // A SecurityException from the query, such as when network-state permission is
                // missing, gives UNKNOWN.
                state = AdapterState.UNKNOWN;
            }
            
        }
        return state;
    }
}
