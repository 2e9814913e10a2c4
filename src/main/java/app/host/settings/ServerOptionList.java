package app.host.settings;

import android.content.Context;
import android.content.res.Resources;

import app.config.AppConfig;

import com.milerio.android.bluescanner.full.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of server options.
 *
 */
public class ServerOptionList {

    // TYPES

    /**
     * Server option type.
     */
    public enum ServerType {
        /** Invalid hosts type. */
        INVALID,

        /** The default host from the settings. */
        DEFAULT,

        /**
         * Custom hosts.
         *
         * UserInterface enables host name and port controls if this host is selected.
         */
        CUSTOM
    }

    // FIELDS

    /** Application configuration class */
    public AppConfig settings;

    /** Available server options */
    public List<ServerOption> options;

    // CONSTRUCTORS

    public ServerOptionList()
    {
        // The DEFAULT entry copies host name and port at construction time, so later changes to
        // the settings are not reflected.
        settings = AppConfig.getInstance();

        options = new ArrayList<ServerOption>();

        // The DEFAULT entry comes first, so it is at position 0 in the spinner.
        options.add(ServerOption.create(ServerType.DEFAULT, null,
                                        settings.getHostName(),
                                        settings.getTcpPort()));
        // A null host keeps setType from overwriting what the user typed when CUSTOM is chosen.
        options.add(ServerOption.create(ServerType.CUSTOM , null, null, 0));
    }

    /** Setup options labels. */
    public void loadLabels(Context context)
    {
        final Resources resources = context.getResources();

        // Titles are set in place; options of INVALID type keep whatever title they already had.
        for(ServerOption option : options)
        {
            switch(option.type)
            {
                case DEFAULT:
                    option.title = resources.getString(R.string.fragment_host_server_type_default);
                    break;

                case CUSTOM:
                    option.title = resources.getString(R.string.fragment_host_server_type_custom );
                    break;

                case INVALID:
                    break;
            }
        }
    }

    /**
     * Return host option item.
     *
     * @param position item index
     *
     * @return server option at the specified index or {@code null} if this list
     * does not have options or if the index is invalid.
     */
    public ServerOption getOption(int position) {
        // Negative and too-large positions both give null instead of throwing.
        if (position < 0 || position >= options.size())
        {
            return null;
        }

        return options.get(position);
    }

    /**
     * Return host option item.
     *
     * @param type host option type.
     *
     * @return first server option of the specified type or {@code null} if no server of
     * the specified type is available.
     */
    public ServerOption findOption(ServerType type) {
        ServerOption option = null;

        for (ServerOption seek : options)
        {
            // Returns the first match, so later entries of the same type are never found.
            if (seek.type == type)
            {
                option = seek;
                break;
            }
        }

        return option;
    }
}
