package app.license2;

import app.common.AppUtils;
import com.milerio.android.TApplication;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParserFactory;

/** Client that requests license data from a license server. */
public class LicenseClient
{
    /** A response of the server. */
    public interface Response
    {}

    /** A response carrying license data. */
    public interface ValidResponse extends Response
    {}

    public interface RejectedResponse extends Response
    {/* Server rejects request */}

    public ActivationRequest signer;
    public HttpTransport httpClient;
    public XmlPullParserFactory parserFactory;

    public LicenseClient(final TApplication application) throws LicenseException
    {
        try
        {
            this.httpClient = new HttpTransport(application.getHttpSettings());
            this.parserFactory = XmlPullParserFactory.newInstance();

            this.signer = new ActivationRequest(application, MessageDigest.getInstance("SHA1"));
        }
        catch (final Throwable t)
        {
            throw new LicenseException("System resources insufficient", t);
        }
    }

    /** @param server The base URL of the server
     * @param uri The request appended to the server URL
     * @return the server response
     * @throws LicenseException for communication errors. This includes not answered requests! */
    public Response fetch(final String server, final ActivationRequest.RequestUrl uri) throws LicenseException
    {
        final String sFullUrl = server + "/" + uri;
        HttpGet get = null;
        Response response = null;

        try
        {
            // Request
            get = new HttpGet(sFullUrl);
            // Any status other than 200 is thrown as a plain Exception and comes back as the
            // "Communication error" LicenseException.
            final HttpResponse httpResponse = this.httpClient.execute(get);

            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            {
                throw new Exception("HTTP error " + httpResponse.getStatusLine().getStatusCode());
            }

            // Response
            final HttpEntity entity = httpResponse.getEntity();

            if (entity != null)
            {
                // Assumes the entity sends a Content-Type header; without one this throws and is
                // reported as a communication error.
                final String contentType = entity.getContentType().getValue();
                final InputStream inputStream = entity.getContent();

                response = AppUtils.parseServerResponse(contentType, inputStream, this.parserFactory);

                // a parsed response leaves the request as it is
                get = null;
            }
            // else: no entity, reported below as a missing response
        }
        catch (final IOException io)
        {
            throw new LicenseException("Communication with server failed", io);
        }
        catch (final Throwable t)
        {
            throw new LicenseException("Communication error", t);
        }
        finally
        {
            if (get != null)
            {
                get.abort();
            }
        }

        // Covers both a response with no entity and a parser that returned null.
        if (response == null)
        {
            throw new LicenseException("Missing response from server");
        }

        return response;
    }
}
