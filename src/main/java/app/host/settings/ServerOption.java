package app.host.settings;

import app.host.settings.ServerOptionList.ServerType;

/**
 * A server option.
 *
 */
public class ServerOption {

    // FACTORY

    /**
     * @param type server option type.
     * @param title server option title.
     * @param host server option host.
     * @param port server option port.
     *
     * @return a {@link ServerOption} with the specified parameters.
     * @see ServerOption#type
     * @see ServerOption#title
     * @see ServerOption#host
     * @see ServerOption#port
     */
    public static ServerOption create(ServerType type, String title, String host, int port)
    {
        // Title may be null here; loadLabels fills it in later from resources.
        ServerOption choice = new ServerOption();

        choice.type = type;
        choice.title = title;
        choice.host = host;
        choice.port = port;

        return choice;
    }

    // FIELDS

    /**
     *  Host selection option.
     *
     * {@link ServerType#INVALID} marks a non-valid {@link ServerOption}.
     * {@link ServerType#CUSTOM} marks a custom host,
     * {@link ServerType#DEFAULT} marks the default host.
     *
     */
    public ServerType type;

    /** The option's display label. */
    public String title;

    /** The server host, or <code>null</code> if none is preset. */
    public String host;

    /** The server port. */
    public    int port;

    // CONSTRUCTORS

    public ServerOption() {
        // Defaults describe an unusable option: INVALID type, no host and port 0.
        this.type = ServerType.INVALID;
        this.title = null;
        this.host  = null;
        this.port  = 0;
    }
}
