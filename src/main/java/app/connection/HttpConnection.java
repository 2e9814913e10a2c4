package app.connection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.stdio.BoundedQueue;
import app.stdio.NameSet;
import app.stdio.OverflowPolicy;
import app.stdio.Platform;
import device.error.ConnectionException;
import device.error.NotConnectedException;
import app.stdio.provider.AdapterState;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okio.BufferedSource;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client in which each write sends one request and queues the serialized response; a later
 * read returns it as a single chunk.
 */
public class HttpConnection extends BaseConnection {
    public static final ConnectionType TYPE = ConnectionType.HTTP_CLIENT;
    public HttpConfig config;
    
    public OkHttpClient client;
    public Call call;
    public BoundedQueue<byte[]> responses;

    public HttpConnection(HttpConfig config) {
        this.config = config;
        // GROW policy with capacity 0, so responses are never dropped while waiting to be read.
        this.responses = new BoundedQueue<>(OverflowPolicy.GROW, 0);
        this.client = null;
        this.call = null;
    }
    
    @Override
    public void reset() {
        try {
            this.close();
        } catch (ConnectionException ex) {
            //Close quietly
        }
    }

    @Override
    public ConnectionType getType() {
        return TYPE;
    }
        
    @Override
    public AdapterState getState() {
        return Platform.getInstance().factory.getNetworkProvider().getState();
    }
    
    @Override
    public void close() throws ConnectionException {
        if(call != null) {
            call.cancel();
        }
        // Queued responses are dropped, so anything not yet read is lost on close or reset.
        responses.queue.clear();
        client = null;
        call = null;
    }

    /**
     * Constructs the full URL from the address and SSL settings.
     * 
     * @return Complete URL including protocol
     */
    public final String buildUrl() {
        // The address is appended as is, so it carries host, path and any query prefix; the GET
        // data is concatenated straight after it.
        return (config.ssl.sslEnabled ? "https://" : "http://") + config.address;
    }
    
    @Override
    public void connect(final int timeout) {
        // Builder defaults are used, so the timeout argument has no effect on the client.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        client = builder.build();
        call = null;
        responses.queue.clear();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws ConnectionException {
        // A null client means connect has not run yet, or close has run since.
        if (client == null) throw new NotConnectedException();

        if(responses.size() > 0) {
            try {
                final byte[] response = responses.queue.peek();
                // Whole responses are returned or none; if the caller's length is too small the
                // response stays queued for a read with a larger buffer.
                if (response.length > length) {
                    throw new IndexOutOfBoundsException("Read buffer too small.");
                }
                responses.take();
                // Add response into the read buffer provided
                System.arraycopy(response, 0, buffer, offset, response.length);
                return response.length;
            } catch (InterruptedException ex) {
                throw new ConnectionException(ex);
            } catch (IndexOutOfBoundsException ex) {
                throw new ConnectionException(ex);
            }
        }
        // 0 means no response is queued; it does not signal end of stream.
        return 0;
    }

    @Override
    public void write(byte[] bytes, int offset, int length, String extraCommand) throws ConnectionException {
        if (client == null) throw new NotConnectedException();

        // extraCommand may be null or not JSON; in that case extras stays empty and the config
        // defaults apply.
        final HashMap<String, String> extras = new HashMap<>();
        // Parse the JSON string into a Map
        try {
            JSONObject json = new JSONObject(extraCommand);
            Iterator it = json.keys();
            String key;
            while(it.hasNext()) {
                key = (String) it.next();
                extras.put(key, json.getString(key));
            }
        } catch (NullPointerException npe) {
            // No extra command given, ignore it
        } catch (JSONException je) {
            // The string is not JSON formatted, ignore it
        }
        // Actually send the data over HTTP
        String dataUrl = "";
        switch(config.requestMethod) {
            case GET:
                // Get charset to use for encoding.
                // Check if there is a special set for the command.
                String encoding = extras.get("charset");
                // A per-command "charset" extra overrides config.dataCharset.
                if (encoding == null) {
                    // Nothing set for the command - default to main settings.
                    encoding = config.dataCharset;
                }
                // Get the character set for the encoding
                Charset charset;
                try {
                    // Charset.forName throws on unknown names, and on an empty name such as
                    // setCharset(null) produces; both are reported as INVALID_CHARSET.
                    charset = Charset.forName(encoding);
                } catch (Exception ex) {
                    throw new ConnectionException(ConnectionException.ConnectionReason.INVALID_CHARSET);
                }
                // Encode the data string
                switch (config.dataEncoding) {
                    case TEXT_RAW:
                        dataUrl = new String(bytes, offset, length, charset);
                        break;
                    case TEXT_UTF8URL:
                        try {
                            dataUrl = URLEncoder.encode(
                                    new String(bytes, offset, length, charset),
                                    "utf-8");
                        } catch (UnsupportedEncodingException ex) {
                            // Not expected: utf-8 is always supported.
                        }
                        break;
                    case BINARY_URL:
                        byte[] data = Arrays.copyOfRange(bytes, offset, offset + length);
                        if (data != null && data.length > 0) {
                            StringBuilder builder = new StringBuilder(data.length * 3);
                            for (int i = 0; i < data.length; i++) {
                                // RFC 3986 unreserved bytes pass through; all other bytes are
                                // percent-encoded. Example: the bytes 0x20 0x41 become "%20A".
                                if ((data[i] >= '0' && data[i] <= '9')
                                        || (data[i] >= 'a' && data[i] <= 'z')
                                        || (data[i] >= 'A' && data[i] <= 'Z')
                                        || data[i] == '-' || data[i] == '_' || data[i] == '.' || data[i] == '~') {
                                    builder.append((char) data[i]);
                                } else {
                                    // Java bytes are signed, so a negative byte such as 0xFF is
                                    // formatted through sign extension rather than as two hex
                                    // digits.
                                    builder.append(String.format("%%%02X", data[i]));
                                }
                            }
                            dataUrl = builder.toString();
                        }
                        break;
                }
                final Call getCall;
                try {
                    // Create request with the given URL
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(buildUrl() + dataUrl);
                    final Request request = requestBuilder.build();
                    // Send request and wait for response
                    call = client.newCall(request);
                    // call is kept in a field so close can cancel it from another thread; getCall
                    // holds this request's own reference.
                    getCall = call;
                } catch (Exception ex) {
                    throw new ConnectionException(ex);
                }
                try {
                    // execute blocks the writing thread until the whole response has arrived.
                    Response response = getCall.execute();
                    try {
                        // Queue the response for reading
                        responses.offer(serializeResponse(response));
                    } finally {
                        Util.closeQuietly(response);
                    }
                } catch(IOException ex) {
                    throw ConnectionException.fromIOException(ex);
                } catch (Exception ex) {
                    throw new ConnectionException(ex);
                }
                break;
            case POST:
                // Use the content type given with the command or the default one.
                String contentTypeStr = extras.get("content");
                MediaType contentType;
                if (contentTypeStr != null) {
                    contentType = MediaType.parse(contentTypeStr);
                } else {
                    contentType = MediaType.parse(config.contentType);
                }
                // Check if content type is valid.
                if (contentType == null) {
                    throw new ConnectionException(ConnectionException.ConnectionReason.INVALID_CONTENT_TYPE);
                }
                // Pre-process length and offset
                final byte[] data = Arrays.copyOfRange(bytes, offset, offset + length);
                final Call postCall;
                try {
                    // Create request with the given URL
                    final RequestBody body = RequestBody.create(contentType, data);
                    Request.Builder builder = new Request.Builder();
                    builder.url(buildUrl());
                    builder.method("POST", body);
                    final Request request = builder.build();
                    // Send request and wait for response
                    call = client.newCall(request);
                    postCall = call;
                } catch (Exception ex) {
                    throw new ConnectionException(ex);
                }
                try {
                    Response response = postCall.execute();
                    try {
                        // Queue the response for reading
                        responses.offer(serializeResponse(response));
                    } finally {
                        Util.closeQuietly(response);
                    }
                } catch(IOException ex) {
                    throw ConnectionException.fromIOException(ex);
                } catch (Exception ex) {
                    throw new ConnectionException(ex);
                }
                break;
        }
    }

    /**
     * Serializes the response in an array of formatted bytes according to the
     * configured response format.
     * 
     * @param response HTTP response
     * @return Formatted bytes
     * @throws IOException On networking error reading the response body
     */
    public final byte[] serializeResponse(final Response response) throws IOException {
        // Status line and headers are encoded as US-ASCII; the body bytes are kept unchanged.
        final Charset IO_CHARSET = Charset.forName("US-ASCII");

        final NameSet format = config.responseFormat;
        final boolean FIELD_PROTOCOL = format.names.contains("PROTOCOL");
        final boolean FIELD_STATUS_CODE = format.names.contains("STATUS_CODE");
        final boolean FIELD_STATUS_MESSAGE = format.names.contains("STATUS_MESSAGE");
        final boolean FIELD_HEADERS = format.names.contains("HEADERS");
        final boolean FIELD_BODY = format.names.contains("BODY");

        // Response body as a byte array
        byte[] body = new byte[0];
        // Headers and status as bytes (with CRLF)
        byte[] headers;

        // Build the status line and headers
        StringBuilder responseBuilder = new StringBuilder();
        // Each field is included only if its name appears in the response format; with none
        // selected the result is empty.
        if (FIELD_PROTOCOL || FIELD_STATUS_CODE || FIELD_STATUS_MESSAGE) {
            // Show status line if at least one of the fields is to be included.
            // From the HTTP definition, a status line is composed of the HTTP version,
            // the status code and its reason phrase, each delimited by a single SP.

            // List of fields to show.
            List<String> statusLine = new ArrayList<>();
            // HTTP version
            if (FIELD_PROTOCOL) {
                statusLine.add(response.protocol().toString());
            }
            // Status code.
            if (FIELD_STATUS_CODE) {
                statusLine.add(String.valueOf(response.code()));
            }
            // Status message.
            if (FIELD_STATUS_MESSAGE) {
                statusLine.add(response.message());
            }
            String[] statusLineElements = statusLine.toArray(new String[0]);
            // Build the status line from the present fields
            StringBuilder statusLineBuilder = new StringBuilder();
            for (int i = 0; i < statusLineElements.length; i++) {
                // Fields are joined by single spaces, e.g. "HTTP/1.1 200 OK" when all three are
                // selected, or "200" when only the code is.
                statusLineBuilder.append((i == 0 ? "" : " ") + statusLineElements[i]);
            }
            // Append the generated line to the response
            responseBuilder.append(statusLineBuilder.toString());
            // End status line with CRLF
            responseBuilder.append("\r\n");
        }
        if (FIELD_HEADERS) {
            Headers headersField = response.headers();
            // The OkHttp Headers text gives one "name: value" line per header.
            responseBuilder.append(headersField);
        }
        // The blank line separating headers from the body is added only when both are present.
        if (FIELD_HEADERS && FIELD_BODY) {
            // End headers field with a blank CRLF line only if the body will follow
            responseBuilder.append("\r\n");
        }
        headers = responseBuilder.toString().getBytes(IO_CHARSET);
        // Get body as bytes
        if (FIELD_BODY) {
            // Reads the whole response body and closes its source
            ResponseBody responseBody = response.body();
            long contentLength = responseBody.contentLength();
            // Bodies larger than an int array can hold are rejected; a contentLength of -1 means
            // unknown and passes this check.
            if (contentLength > Integer.MAX_VALUE) {
                throw new IOException("Cannot buffer entire body for content length: " + contentLength);
            }
            BufferedSource source = responseBody.source();
            try {
                body = source.readByteArray();
            } finally {
                Util.closeQuietly(source);
            }
            // A declared length that differs from the bytes actually read is reported as an
            // IOException.
            if (contentLength != -1 && contentLength != body.length) {
                throw new IOException("Content-Length (" + contentLength + ") " +
                        "and stream length (" + body.length + ") disagree");
            }
        }
        // Merge headers and body into a single byte array
        byte[] message = new byte[headers.length + body.length];
        System.arraycopy(headers, 0, message, 0, headers.length);
        System.arraycopy(body, 0, message, headers.length, body.length);

        return message;
    }
}
