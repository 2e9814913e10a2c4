/*
 * Settings for the HTTP client connection. On top of address and port, they hold the request
 * method, which response parts to return, how outgoing data is encoded, a charset, a POST content
 * type and SSL options. The constructors build new NameSet and SslConfig objects through
 * setResponseFormat and setSsl. writeTo and readFrom first delegate address and port to the base
 * class, then handle the remaining keys at format version 1.
 */
package app.connection;

import app.stdio.NameSet;
import app.stdio.PreferenceStore;
import device.error.FormatException;

public class HttpConfig extends AbstractServerConfig {
    /**
     * Bound to HttpConnection's constant, which is HTTP_CLIENT.
     */
    public static final ConnectionType TYPE = HttpConnection.TYPE;

    /**
     * Every response part the connection can return; the default format includes all five.
     */
    public static final String[] RESPONSE_FIELDS = {
            "PROTOCOL", "STATUS_CODE", "STATUS_MESSAGE", "HEADERS", "BODY"
    };
    public static final RequestMethod DEFAULT_METHOD = RequestMethod.GET;
    public static final NameSet DEFAULT_RESPONSE_FORMAT = new NameSet(RESPONSE_FIELDS);
    public static final DataEncoding DEFAULT_ENCODING = DataEncoding.TEXT_UTF8URL;
    public static final SslConfig DEFAULT_SSL = new SslConfig();

    public enum RequestMethod {
        GET,
        POST
    }

    public enum DataEncoding {
        TEXT_RAW,
        TEXT_UTF8URL,
        BINARY_URL;

        /**
         * Only BINARY_URL is non-text; the two TEXT_ modes decode the bytes with a charset before
         * building the URL.
         */
        public boolean isText() { return this != BINARY_URL; }
    }

    public RequestMethod requestMethod;
    public NameSet responseFormat;
    public DataEncoding dataEncoding;
    public String dataCharset;
    public String contentType;
    public SslConfig ssl;

    public String getContentType() {
        return contentType;
    }

    public String getCharset() {
        return dataCharset;
    }

    public void setResponseFormat(final NameSet format) {
        responseFormat = new NameSet(format);
    }

    public void setCharset(final String charset) {
        // Null becomes an empty string; the constructors assign the literal default directly.
        this.dataCharset = charset != null ? charset : "";
    }

    public void setSsl(final SslConfig ssl) {
        this.ssl = new SslConfig(ssl);
    }

    public HttpConfig() {
        super();
        this.requestMethod = DEFAULT_METHOD;
        setResponseFormat(DEFAULT_RESPONSE_FORMAT);
        this.dataEncoding = DEFAULT_ENCODING;
        this.dataCharset = "utf-8";
        this.contentType = "text/plain; charset=utf-8";
        setSsl(DEFAULT_SSL);
    }
    
    @Override
    public int getVersion() {
        return 1;
    }
    
    @Override
    public String getDefaultAddress() {
        return "httpbin.org/ip?";
    }

    /**
     * The HTTP connection builds its URL from scheme and address only, so the port plays no part
     * in requests.
     */
    @Override
    public int getDefaultPort() {
        return -1; // No port
    }
    
    public HttpConfig(HttpConfig other) {
        // Goes through the setters, so null strings in other become empty and new response format
        // and SSL objects are built.
        super(other.address, other.port);
        this.requestMethod = other.requestMethod;
        setResponseFormat(other.responseFormat);
        this.dataEncoding = other.dataEncoding;
        setCharset(other.dataCharset);
        setContentType(other.contentType);
        setSsl(other.ssl);
    }
    
    public HttpConfig(String address, int port) {
        super(address, port);
        this.requestMethod = DEFAULT_METHOD;
        setResponseFormat(DEFAULT_RESPONSE_FORMAT);
        this.dataEncoding = DEFAULT_ENCODING;
        this.dataCharset = "utf-8";
        this.contentType = "text/plain; charset=utf-8";
        setSsl(DEFAULT_SSL);
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType != null ? contentType : "";
    }

    @Override
    public ConnectionSettings copy() {
        return new HttpConfig(this);
    }

    @Override
    public ConnectionType getType() {
        return TYPE;
    }

    @Override
    public void writeTo(final PreferenceStore to, final int version) {
        super.writeTo(to, version);
        // Enums are stored by name so that readFrom can map them back with valueOf.
        to.putString("REQUEST_METHOD", requestMethod.toString());
        to.putStringSet("RESPONSE_FORMAT", responseFormat.names);
        to.putString("DATA_ENCODING", dataEncoding.toString());
        to.putString("DATA_CHARSET", dataCharset);
        to.putString("CONTENT_TYPE", contentType);
        ssl.saveSettings(to, false);
    }

    @Override
    public void readFrom(final PreferenceStore from, final int version) throws FormatException {
        if (version != 1) {
            throw new FormatException(FormatException.FormatError.UNKNOWN_DATASOURCE_VERSION);
        }
        super.readFrom(from, version);

        // Load the preferences from the store
        final String method = from.getString("REQUEST_METHOD", DEFAULT_METHOD.toString());
        try {
            // An unknown stored name turns the IllegalArgumentException from valueOf into a
            // FormatException.
            requestMethod = RequestMethod.valueOf(method);
        } catch (IllegalArgumentException ex) {
            throw new FormatException(FormatException.FormatError.UNKNOWN_REQUEST_METHOD);
        }
        responseFormat.loadFrom(from, "RESPONSE_FORMAT", DEFAULT_RESPONSE_FORMAT);
        final String encoding = from.getString("DATA_ENCODING", DEFAULT_ENCODING.toString());
        try {
            dataEncoding = DataEncoding.valueOf(encoding);
        } catch (IllegalArgumentException ex) {
            throw new FormatException(FormatException.FormatError.UNKNOWN_DATA_ENCODING);
        }

        dataCharset = from.getString("DATA_CHARSET", "utf-8");
        contentType = from.getString("CONTENT_TYPE", "text/plain; charset=utf-8");
        // Loads in server form, matching writeTo, so only SSL_ENABLED is read and the other SSL
        // fields keep their current values.
        ssl.loadSettings(from, false);
    }
}
