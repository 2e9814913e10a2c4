/*
 * Reads an XML activation file in one of two modes and keeps the results in shared fields.
 * copyFile scans the external file in MODE_FINDPRODUCT and hands over to the superclass copy only
 * when a <milerio_activation> element matches this application's product and kind. loadActivation
 * scans the internal copy at path in MODE_GETACTIVATIONCODE and returns the key attribute of a
 * matching element. Both set mode before reading, and parseElement branches on it, passing each
 * element to parseLicense or parseActivation, which set productFound or activated. reset clears
 * these flags between reads.
 */
package app.license2;

import app.log.Logger;
import com.milerio.android.TApplication;
import storage.xml.SyncedXmlFile;
import storage.xml.XmlFileException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActivationFile extends SyncedXmlFile
{
    /**
     * The order of the constants matters because parseElement compares mode.ordinal() with 1 and
     * 2: MODE_GETACTIVATIONCODE is 1 and MODE_FINDPRODUCT is 2, so inserting or reordering
     * constants changes which parse method runs.
     */
    public enum ActivationMode
    {
        MODE_INVALID, MODE_GETACTIVATIONCODE, MODE_FINDPRODUCT
    }

    /**
     * productName is also passed to the superclass constructor; activationCode holds the key
     * attribute of the matching element once activated is true, and is null again after reset.
     */
    public String productName, activationCode;

    /** Path of the internal copy that is read. */
    public String path;
    /**
     * Selects what parseElement collects. It stays null until copyFile or loadActivation sets it,
     * and parseElement dereferences it, so it must be set before any read.
     */
    public ActivationMode mode;
    /**
     * Set by parseLicense and parseActivation on a match. Once true, parseElement skips further
     * <milerio_activation> elements in the same mode, and only reset clears them.
     */
    public boolean productFound, activated;
    /**
     * Supplies getSize() and getCode(), which each <milerio_activation> element's product and kind
     * attributes are compared with.
     */
    public TApplication application;

    public ActivationFile(final TApplication application, final String productName, final Logger logger)
    {
        super(application, productName, "state_activation.pref", logger);
        this.application = application;
        this.productName = productName;
    }

    @Override
    public double getVersion()
    {
        return 1.0;
    }

    /**
     * Id 0 is the one registered for <activation_file> in registerTags.
     */
    @Override
    public int getRootTag()
    {
        return 0;
    }

    /**
     * These ids are what tagIdOf returns in parseElement; only id 1 is handled there, and any
     * other tag is skipped.
     */
    @Override
    public void registerTags()
    {
        registerTag("activation_file", 0);
        registerTag("milerio_activation", 1);
    }

    /**
     * Clears the per-read results before the superclass reset; mode and path are left as they are.
     */
    @Override
    public void reset()
    {
        activated = false;
        productFound = false;
        activationCode = null;
        super.reset();
    }

    /**
     * Parses the external file in search mode and runs super.copyFile() only if a matching product
     * was found. A null externalFile is passed on to readFile as a null name. On an
     * XmlFileException the message goes to lastText and the log, searchFinished stays false, and
     * NotSynchronized is returned.
     */
    @Override
    public SyncState copyFile() throws IOException
    {
        boolean searchFinished = false;
        final String fileName = this.externalFile == null ? null : this.externalFile.getAbsolutePath();

        trace("LIC: MOASActivationFile.findProduct: IN");

        try
        {
            // enter search mode
            this.mode = ActivationMode.MODE_FINDPRODUCT;

            // read from file
            this.readFile(fileName);

            // check status
            searchFinished = this.productFound;
            trace("LIC: MOASActivationFile.findProduct: bProductFound='%b'", searchFinished);
        }
        catch (final XmlFileException ex)
        {
            this.lastText = "Error occurred: " + ex.getMessage() + "\n";
            log("LIC: " + this.lastText);
        }

        trace("LIC: MOASActivationFile.findProduct: OUT");

        // copy the activation file only if the product was found
        if (searchFinished)
        {
            return super.copyFile();
        }
        trace("LIC: MOASActivationFile.synchronizeFile: activation file NOT synchronized.");
        return SyncState.NotSynchronized;
    }

    /**
     * Reads the activation code of this product from the internal copy.
     *
     * @return the activation code, or null when the file holds no activation for this product.
     */
    public String loadActivation()
    {
        String code = null;
        trace("LIC: MOASActivationFile.loadActivation: IN");
        try
        {
            // Unlike copyFile, this reads the internal copy at path, and a parse error is stored
            // in lastText without being logged; the method then returns null.
            this.mode = ActivationMode.MODE_GETACTIVATIONCODE;
            this.readFile(this.path);
            // activated may still be true from an earlier read if reset did not run; matching
            // elements are then skipped, and the code found earlier is returned.
            if (this.activated)
            {
                code = this.activationCode;
            }
        }
        catch (final XmlFileException ex)
        {
            this.lastText = "Error occurred: " + ex.getMessage() + "\n";
        }
        trace("LIC: MOASActivationFile.loadActivation: OUT");
        return code;
    }

    public boolean isActivated()
    {
        return this.activated;
    }

    public boolean isProductFound()
    {
        return this.productFound;
    }

    /**
     * Walks the children of the current element: each START_TAG is either handed to a parse method
     * or skipped, and the first END_TAG the loop meets ends the walk. Parser and I/O errors are
     * rethrown as XmlFileException.
     */
    @Override
    public void parseElement(final XmlPullParser parser) throws XmlFileException
    {
        trace("LIC: MOASActivationFile.parseRoot: IN");

        boolean end = false;

        try
        {
            int event = parser.getEventType();

            while (!end && event != XmlPullParser.END_DOCUMENT)
            {
                event = parser.next();

                switch (event)
                {
                    case XmlPullParser.START_TAG:
                        switch (this.tagIdOf(parser))
                        {
                            case 1: // <milerio_activation>, parsed while the searched item is not found yet
                                // Whether to parse depends on mode: in MODE_GETACTIVATIONCODE only
                                // until an activation is found, in MODE_FINDPRODUCT only until the
                                // product is found, and in MODE_INVALID always. For example, with
                                // MODE_FINDPRODUCT and productFound already true, a second
                                // <milerio_activation> goes to skipElement.
                                if (this.mode.ordinal() == 1 ? !this.isActivated()
                                    : this.mode.ordinal() == 2 ? !this.isProductFound() : true)
                                {
                                    // collect children
                                    if (mode.ordinal() != 2)
                                    {
                                        // MODE_INVALID and MODE_GETACTIVATIONCODE both collect the
                                        // activation key; only MODE_FINDPRODUCT (ordinal 2) goes
                                        // to parseLicense.
                                        this.parseActivation(parser);
                                    }
                                    else
                                    {
                                        this.parseLicense(parser);
                                    }

                                    trace("LIC: MOASActivationFile.parseRoot: tag 'activation' found");
                                }
                                else
                                {
                                    this.skipElement(parser);
                                    trace("LIC: MOASActivationFile.parseRoot: other tag found");
                                }
                                break;

                            default:
                                this.skipElement(parser);
                                trace("LIC: MOASActivationFile.parseRoot: other tag found");
                                break;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Elements handled above are passed to skipElement or a parse method, so
                        // an END_TAG reached here is taken as the close of the element being
                        // walked.
                        end = true;
                        break;
                }// switch
            }// while

        }
        catch (final XmlPullParserException ex)
        {
            // Both parser and I/O failures are wrapped so callers only catch XmlFileException;
            // copyFile and loadActivation record its message in lastText.
            throw new XmlFileException(ex.getMessage(), ex);
        }
        catch (final IOException ex)
        {
            throw new XmlFileException(ex.getMessage(), ex);
        }

        trace("LIC: MOASActivationFile.parseRoot: OUT");
    }

    /**
     * Reads product and kind from the attributes. When both equal the application's getSize() and
     * getCode(), it takes the key attribute as the activation code; a missing or empty key leaves
     * activated false.
     */
    public final void parseActivation(final XmlPullParser parser) throws XmlFileException
    {
        trace("LIC: MOASActivationFile.parseActivation: IN");

        int nProduct = 0;
        int nKind = 1;
        String sCode = null;

        try
        {
            String sAttr = parser.getAttributeValue(null, "product");

            // A missing product attribute counts as 0, and a non-numeric one keeps the initial 0,
            // so product="x" behaves like product="0".
            if (sAttr == null)
            {
                sAttr = "0";
            }

            nProduct = Integer.parseInt(sAttr);
        }
        catch (final NumberFormatException ex)
        {/* keep default */}

        trace("LIC: MOASActivationFile.parseActivationForProduct: product=%d", nProduct);

        try
        {
            String sAttr = parser.getAttributeValue(null, "kind");

            // kind defaults to 1 in the same way when it is missing or not a number.
            if (sAttr == null)
            {
                sAttr = "1";
            }

            nKind = Integer.parseInt(sAttr);
        }
        catch (final NumberFormatException ex)
        {/* keep default */}

        trace("LIC: MOASActivationFile.parseActivation: nKind=%d", nKind);

        // Example: product="3" with no kind attribute gives nProduct 3 and nKind 1, which matches
        // only when getSize() is 3 and getCode() is 1.
        if (nProduct == this.application.getSize())
        {
            if (nKind == this.application.getCode())
            {
                sCode = parser.getAttributeValue(null, "key");

                if (sCode == null)
                {
                    sCode = "";
                }

                // the code itself is kept out of the log
                trace("LIC: MOASActivationFile.parseActivation: code='%s'", sCode.length() > 0 ? "****" : "");

                // An empty key, whether given or from a missing attribute, does not count as an
                // activation, so later elements can still supply one.
                if (sCode.length() > 0)
                {
                    trace("LIC: MOASActivationFile.parseActivation: activation found");

                    this.activated = true;
                    this.activationCode = sCode;
                }
            }
        }

        // skip the rest of the element
        this.skipElement(parser);

        trace("LIC: MOASActivationFile.parseActivation: OUT");
    }

    /**
     * Uses the same attribute defaults and matching as parseActivation but only records that the
     * product is present, ignoring the key attribute.
     */
    public final void parseLicense(final XmlPullParser parser) throws XmlFileException
    {
        trace("LIC: MOASActivationFile.parseActivationForProduct: IN");

        int nProduct = 0;
        int nKind = 1;

        try
        {
            String sAttr = parser.getAttributeValue(null, "product");

            if (sAttr == null)
            {
                sAttr = "0";
            }

            nProduct = Integer.parseInt(sAttr);
        }
        catch (final NumberFormatException ex)
        {/* keep default */}

        trace("LIC: MOASActivationFile.parseActivationForProduct: product=%d", nProduct);

        try
        {
            String sAttr = parser.getAttributeValue(null, "kind");

            if (sAttr == null)
            {
                sAttr = "1";
            }

            nKind = Integer.parseInt(sAttr);
        }
        catch (final NumberFormatException e)
        {/* keep default */}

        trace("LIC: MOASActivationFile.parseLicenses: nKind=%d", nKind);

        if (nProduct == this.application.getSize())
        {
            if (nKind == this.application.getCode())
            {
                this.productFound = true;

                trace("LIC: MOASActivationFile.parseActivationForProduct: product found");
            }
        }

        // Reached whether or not the element matched, so the rest of the element is left to
        // skipElement in both cases.
        this.skipElement(parser);

        trace("LIC: MOASActivationFile.parseActivationForProduct: OUT");
    }

    // debug output, only written when a logger is set
    private void trace(final String message)
    {
        if (this._logger != null)
        {
            this._logger.debug(message);
        }
    }

    private void trace(final String format, final Object... args)
    {
        if (this._logger != null)
        {
            this._logger.debug(format, args);
        }
    }
}
