/*
 * Reads an XML license file whose root holds milerio_license_list elements, each tagged with
 * product and kind numbers. One parser serves two modes that are set before readFile. In
 * MODE_FINDPRODUCT it only records whether a list matches the application's size and code, and
 * copyFile uses that to decide whether to copy the external file. In MODE_GETLICENSE it searches
 * the matching list for a license bound to this device or to a licensee and keeps its hash.
 * Results are held in public fields that reset clears, and open builds an instance and points path
 * at the internal copy that loadLicense reads.
 */
package app.license2;

import android.text.TextUtils;

import com.milerio.android.TApplication;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.log.Logger;
import storage.xml.SyncedXmlFile;
import storage.xml.XmlFileException;

/**
 * License file.
 */
public class MoasLicenseFile extends SyncedXmlFile {
	/**
	 * Information about operation to be performed when loading license file.
	 */
	public enum Mode {
		/**
		 * parseElement treats every mode other than MODE_FINDPRODUCT, including this one, as a
		 * license search.
		 */
		MODE_INVALID,
		MODE_GETLICENSE,
		MODE_FINDPRODUCT
	}

	// XML tokens
	private final static int TOKEN_MIN 				= 0;
	/**
	 * These IDs are bound to tag names in registerTags and come back from tagIdOf.
	 */
	private final static int TOKEN_ROOT				= TOKEN_MIN + 0;	// <license_file>
	private final static int TOKEN_LICENSES			= TOKEN_MIN + 1;	// <milerio_license_list>
	private final static int TOKEN_LICENSE			= TOKEN_MIN + 2;	// <license>

	// Current operation mode.
	public Mode mode;

	// <license> tag found?
	public boolean licenseFound;
	// License key, if any (license).
	public String licenseHash;
	// Device ID of the found license, if any (license).
	public String deviceId;
	// Licensee, if any (license)
	public String licensee;
	// License key is valid?
	public boolean licenseValid;

    /**
     * TApplication which owns this object.
     */
    public TApplication application;

    /**
     * File path.
     */
    public String path;

	// <product> tag found?
	public boolean productFound;

	public MoasLicenseFile(TApplication application, String path, Logger logger) {
		// Besides the path, the base class gets the fixed name "state_license.pref".
		super(application, path, "state_license.pref", logger);
		this.application = application;
		this.path = path;
	}

	/**
	 * Open given License file.
	 *
	 * @param application application
	 * @param path path to file
	 * @param logger logger
	 * @return the opened license file
	 */
	public static MoasLicenseFile open(TApplication application, String path, Logger logger) {
        MoasLicenseFile file = new MoasLicenseFile(application, path, logger);
		file.reset();
        file.setFileName(path);
        // path now holds the internal location, so loadLicense reads the internal file while
        // copyFile reads the external one.
        file.path = file.getInternalPath();

        return file;
	}

	@Override
	public int getRootTag() {
		return TOKEN_ROOT;
	}

	@Override
	public void parseElement(XmlPullParser xmlParser) throws XmlFileException {
		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseRoot: IN");

		try {
			// Scan license file contents until license or the tag of the
			// specified product is found.
			boolean done = false;
			// Parsing starts at the root's start tag. Each child is consumed in full by
			// skipElement or a parse method, so the first END_TAG seen is the root's own end.
			int event = xmlParser.getEventType();
			while (!done && (event != XmlPullParser.END_DOCUMENT)) {
				// Read the next tag.
				event = xmlParser.next();

				// Ignore all tags except the start tag.
				switch (event) {
					case XmlPullParser.START_TAG:
						// What tag is it?
						int token = tagIdOf(xmlParser);
						// The tag is not of interest - step to the next one.
						if ((token != TOKEN_LICENSES) || ((mode == Mode.MODE_GETLICENSE) && licenseFound) || ((mode == Mode.MODE_FINDPRODUCT) && isProductFound())) {
							skipElement(xmlParser);
							if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseRoot: other tag found");
						}
						// The license list is found - parse it according to the mode.
						else {
							if (mode != Mode.MODE_FINDPRODUCT) {
								parseLicenses(xmlParser);
							}
							else {
								parseLicensesForProduct(xmlParser);
							}
							if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseRoot: tag 'licenses' found");
						}
						break;

					// End of the root tag - exit the loop.
					case XmlPullParser.END_TAG:
						done = true;
						break;
				}
			}
		}
		catch (XmlPullParserException | IOException e) {
			// Parser and I/O errors reach callers as XmlFileException.
			throw new XmlFileException(e.getMessage(), e);
		}

		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseRoot: OUT");
	}

	@Override
	public double getVersion() {
		return 1.00;
	}

	@Override
	public void registerTags() {
		registerTag("license_file", TOKEN_ROOT);
		registerTag("milerio_license_list", TOKEN_LICENSES);
		registerTag("license", TOKEN_LICENSE);
	}

	@Override
	public void reset() {
		licenseFound = false;
		// licenseValid starts true; parseLicense sets it false only for a license found through
		// its licensee ID alone. mode is left unchanged.
		licenseValid = true;
		productFound = false;
		licenseHash = null;
		licensee = null;

		super.reset();
	}

	/**
	 * Synchronize the license file, if it contains the licenses of this product.
	 *
	 * @return synchronization result
	 */
	@Override
	public SyncState copyFile() throws IOException {
		// Log
		String logPath = (externalFile == null) ? null : externalFile.getAbsolutePath();
		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.findProduct: IN");

		// Open the license file and search for the specified product.
		boolean bProductFound;
		try {
			// The product search runs on the external file's absolute path, or null when there is
			// none. The base class copies the file only if a matching list exists; otherwise
			// NotSynchronized is returned and any parse error is kept in lastText.
			setMode(Mode.MODE_FINDPRODUCT);
			readFile(logPath);

			bProductFound = productFound;
			if (_logger != null) _logger.debug("LIC: MOASLicenseFile.findProduct: bProductFound='%b'", bProductFound);
		}
		catch (XmlFileException e) {
			lastText = "Error occurred: " + e.getMessage() + "\n";
			bProductFound = false;
		}

		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.findProduct: OUT");

		if (bProductFound) {
			return super.copyFile();
		}
		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.synchronizeFile: license file NOT synchronized.");
		return SyncState.NotSynchronized;
	}

	public boolean isProductFound() {
		return productFound;
	}

	/**
	 * Load license from the file.
	 *
	 * @return license if found
	 */
	public String loadLicense() {
		// Log
		String logPath = path;
		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.loadLicense: IN");

		// Open the license file and search for the specified product to obtain the license key.
		String key = null;
		try {
			// Returns the hash of the first qualifying license. It returns null when none is found
			// or parsing fails, and in the latter case lastText holds the error.
			setMode(Mode.MODE_GETLICENSE);
			readFile(logPath);

			if (licenseFound) {
				key = licenseHash;
				if (_logger != null) _logger.debug("LIC: MOASLicenseFile.loadLicense: key='%s'", key);
			}
		}
		catch (XmlFileException e) {
			lastText = "Error occurred: " + e.getMessage() + "\n";
			key = null;
		}

		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.loadLicense: OUT");

		return key;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	// ------------------------------------------------------------------------------------------------

	/**
	 * Parse <milerio_license_list> tag and check whether it belongs to this product.
	 *
	 * @param xmlParser parser positioned on the tag
	 */
	public final void parseLicensesForProduct(XmlPullParser xmlParser) throws XmlFileException {
		// Log
		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicensesForProduct: IN");

		// Obtain the product ID and type
		String value;

		int nProduct;
		try {
			value = xmlParser.getAttributeValue(null, "product");
			if (value == null) {
				value = "0";
			}
			// A missing or non-numeric product becomes 0, and a missing or non-numeric kind
			// becomes 1. For example, product="12" kind="x" gives 12 and 1.
			nProduct = Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			nProduct = 0;
		}

		Object[] msgData = { nProduct };
		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicensesForProduct: product=%d", msgData);

		int nKind;
		try {
			value = xmlParser.getAttributeValue(null, "kind");
			if (value == null) {
				value = "1";
			}
			nKind = Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			nKind = 1;
		}

		msgData = new Object[] { nKind };
		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicenses: nKind=%d", msgData);

		// Does the product match expectations?
		if (nProduct == application.getSize() && nKind == application.getCode()) {
			productFound = true;
			if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicensesForProduct: product found");
		}

		// Step out from the tag.
		skipElement(xmlParser);

		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicensesForProduct: OUT");
	}

	// ------------------------------------------------------------------------------------------------

	/**
	 * Parse <milerio_license_list> tag.
	 *
	 * @param xmlParser parser positioned on the tag
	 */
	public final void parseLicenses(XmlPullParser xmlParser) throws XmlFileException {
		// Log
		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicenses: IN");

		String value;
		try {
			// Obtain the product ID and type
			int nProduct;
			try {
				value = xmlParser.getAttributeValue(null, "product");
				if (value == null) {
					value = "0";
				}
				// Product and kind are defaulted the same way as in parseLicensesForProduct.
				nProduct = Integer.parseInt(value);
			}
			catch (NumberFormatException e) {
				nProduct = 0;
			}

			Object[] msgData = { nProduct };
			if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicensesForProduct: product=%d", msgData);

			int nKind;
			try {
				value = xmlParser.getAttributeValue(null, "kind");
				if (value == null) {
					value = "1";
				}
				nKind = Integer.parseInt(value);
			}
			catch (NumberFormatException e) {
				nKind = 1;
			}

			msgData = new Object[] { nKind };
			if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicenses: nKind=%d", msgData);

			// Does the product match expectations?
			if (nProduct == application.getSize() && nKind == application.getCode()) {
				// Scan the product contents until license or the next end tag are found.
				boolean done = false;
				// Parsing starts at the list's start tag. Children are consumed in full, so the
				// first END_TAG ends the list; a list that does not match is skipped as a whole.
				int event = xmlParser.getEventType();
				while (!done && (event != XmlPullParser.END_DOCUMENT)) {
					// Read the next tag.
					event = xmlParser.next();

					// Ignore all tags except the start tag.
					switch (event) {
						case XmlPullParser.START_TAG:
							// What tag is it?
							int token = tagIdOf(xmlParser);
							// The tag is not of interest - step to the next one.
							if (token != TOKEN_LICENSE || licenseFound) {
								skipElement(xmlParser);
								if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicenses: other tag found");
							}
							// The 'license' tag is found - parse its contents.
							else {
								parseLicense(xmlParser);
								if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicenses: tag 'license' found");
							}
							break;
						// End tag reached - exit the loop.
						case XmlPullParser.END_TAG:
							done = true;
							break;
					}
				}
			}
			else {
				// Step out of the contents of the list tag.
				skipElement(xmlParser);
			}
		}
		catch (XmlPullParserException | IOException e) {
			throw new XmlFileException(e.getMessage(), e);
		}

		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicenses: OUT");
	}

	// ------------------------------------------------------------------------------------------------

	/**
	 * Parse <license> tag.
	 *
	 * @param xmlParser parser positioned on the tag
	 */
	public final void parseLicense(XmlPullParser xmlParser) throws XmlFileException {
		// Log
		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicense: IN");

		// Obtain the authorized device ID
		String value = xmlParser.getAttributeValue(null, "device_id");
		// A missing device_id becomes "" and is compared like any other value.
		if (value == null) {
			value = "";
		}

		Object[] msgData =  { value };
		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicense: device='%s'", msgData);

		boolean bDeviceMatch = false;
		msgData =  new Object[] { application.getDescription() };
		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicense: systemid='%s'", msgData);

		// Obtain the authorized licensee ID.
		boolean bHasLicensee = false;
		String licenseeId = xmlParser.getAttributeValue(null, "licensee_id");
		if (licenseeId == null) {
			licenseeId = "";
		}
		msgData = new Object[] { licenseeId };
		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicense: licensee='%s'", msgData);

		// Compare the device ID against the real ones.
		String preHimei = application.getHimei();
		String preImei = application.getImei();
		String preSerial = application.getDeviceSerial();
		String postSerial = application.getSamsungSerial();
		String androidIdSerial = application.getAndroidId();

		// The device matches if the attribute equals any of the five identifiers the application
		// reports.
		if ((TextUtils.equals(preHimei, value) || TextUtils.equals(preImei, value)) ||
				TextUtils.equals(preSerial, value) ||
				TextUtils.equals(postSerial, value) ||
				TextUtils.equals(androidIdSerial, value)) {
			bDeviceMatch = true;
		}

		if (!licenseeId.equals("")) {
			bHasLicensee = true;
		}

		// A license qualifies by device or by a non-empty licensee_id, but it is recorded only
		// when its hash is non-empty.
		if (bDeviceMatch || bHasLicensee) {
			// Obtain the license key.
			String hash = xmlParser.getAttributeValue(null, "hash");
			if (hash == null) {
				hash = "";
			}

			msgData = new Object[] { hash };
			if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicense: hash='%s'", msgData);

			// If the key has a valid length,
			if (hash.length() > 0) {
				// Remember that the license is found and the associated key.
				if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicense: license found");
				licenseFound = true;
				licenseHash = hash;
				deviceId = value;
				// This is false when only the licensee ID qualified the license.
				licenseValid = bDeviceMatch;
				licensee = licenseeId;
			}
		}

		// Step out from the tag.
		skipElement(xmlParser);

		if (_logger != null) _logger.debug("LIC: MOASLicenseFile.parseLicense: OUT");
	}
}
