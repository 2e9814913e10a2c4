package app.core.main.config;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppConfig;

import app.connections.license.MarketType;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.vending.billing.activity.IabListActivity;

import org.apache.commons.text.StringEscapeUtils;
import app.support.DesCipher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Static helper methods used throughout the application.
 */
public final class AppUtils {

    /**
     * Copy asset folder.
     *
     * @param context the context
     * @param assetFolderPath the asset folder path
     * @param fileFolderPath the file folder path
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void copyAssetFolder(Context context, String assetFolderPath, File fileFolderPath) throws IOException {

        // The target folder is created first, with any missing parents, because FileOutputStream
        // cannot create directories. A failed mkdirs aborts the copy before any file is written.
        if (fileFolderPath.exists() == false) {
            if (fileFolderPath.mkdirs() == false)
                throw new IOException("cannot create directory");
        }

        AssetManager assetManager = context.getAssets();
        // The asset list is flat, so every entry is opened as a file. Existing files of the same
        // name in the target folder are overwritten.
        for (String assetFileName : assetManager.list(assetFolderPath)) {
            String assetFilePath = assetFolderPath + "/" + assetFileName;

            File file = new File(fileFolderPath, assetFileName);
            // The streams are closed only after a full copy. An exception thrown while reading or
            // writing leaves both streams open.
            InputStream in = assetManager.open(assetFilePath);
            OutputStream out = new FileOutputStream(file);
            // The 1 KB buffer only bounds memory use per read. write receives just len bytes, so
            // the last partial chunk is not padded.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        }
    }

    /**
     * Split file name.
     *
     * @param fileName the file name
     * @return the string[]
     */
    public static String[] splitFileName(String fileName) {
        // The result is null only for null input. Otherwise it has exactly two elements: the base
        // name and the extension including its dot.
        String[] split = null;
        if (fileName != null) {
            split = new String[2];
            split[0] = fileName;
            split[1] = "";

            // The split uses the last dot, so "a.tar.gz" gives "a.tar" and ".gz". A name without a
            // dot gives itself and "". A leading dot gives "" and ".bashrc".
            int pos = fileName.lastIndexOf(".");
            if (pos != -1) {
                split[0] = fileName.substring(0, pos);
                split[1] = fileName.substring(pos);
            }
        }

        return split;
    }

    /**
     * Gets the file base name.
     *
     * @param fileName the file name
     * @return the file base name
     */
    public static String getFileBaseName(String fileName) {
        // This returns null for null input instead of indexing the null array splitFileName would
        // return.
        return fileName != null ? splitFileName(fileName)[0] : null;
    }

    /**
     * Strips a trailing copy counter such as " (2)" from the base name of the file.
     *
     * @param fileName the file name
     * @return the string
     */
    public static String stripCopySuffix(String fileName) {
        // Null passes through unchanged. Only the base name is examined, so the extension is kept:
        // "scan (2).txt" becomes "scan.txt".
        if (fileName != null) {
            String[] split = splitFileName(fileName);
            String baseName = split[0];
            String ext = split[1];

            // check the existence of a number after '(' and before ')$'
            if (baseName.endsWith(")")) {
                // The last " (" is used, so "a (1) (2)" loses only " (2)".
                int pos = baseName.lastIndexOf(" (");
                if (pos != -1) {
                    try {
                        // parseInt only validates that the text between the brackets is an
                        // integer; the value is discarded. Text such as " (copy)" throws and
                        // leaves the name untouched. Negative numbers like " (-1)" also parse and
                        // are stripped.
                        Integer.parseInt(baseName.substring(pos + 2, baseName.length() - 1));
                        fileName = baseName.substring(0, pos) + ext;
                    }
                    catch (NumberFormatException e) {
                    }
                }
            }
        }
        return fileName;
    }

    /**
     * Open store if online.
     *
     * @param context the context
     * @return true, if store was opened
     */
    public static boolean openStoreIfOnline(Context context) {

        // The return value tells the caller whether a store screen was started, not whether
        // anything was bought.
        boolean acquiredFeatures = false;
        // Connectivity is checked on the application context so the result does not depend on the
        // calling component.
        boolean online = app.common.AppUtils.isNetworkConnected(context.getApplicationContext());
        if (online) {
            Intent iIABIntent = new Intent(context, IabListActivity.class);
            // NEW_TASK lets this start from a non-Activity context.
            iIABIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(iIABIntent);
            acquiredFeatures = true;
        }
        else {
            // The application context is used so the toast outlives the caller.
            Toast iToast = Toast.makeText(context.getApplicationContext(), R.string.commons_error_no_internet,
                    Toast.LENGTH_SHORT);
            iToast.show();
            acquiredFeatures = false;
        }

        return acquiredFeatures;
    }

    /**
     * Open for app mode.
     *
     * @param activity the activity
     * @param mode the mode
     * @return true, if successful
     */
    public static boolean openForAppMode(Context activity, AppConfig.AppMode mode) {

        boolean acquiredFeatures = false;
        // The market type is resolved before the switch. The DEMO branch relies on it; the OFFICE
        // branch ignores it.
        MarketType marketType = resolveMarketType(activity, mode);
        switch (mode) {
            case DEMO:
                switch (marketType) {
                    // A MOAS market never opens anything and returns false.
                    case MOAS:
                        break;
                    case GOOGLE_MARKET_DEMO:
                        acquiredFeatures = AppUtils.openMarketPage(activity, mode, marketType);
                        break;
                    case GOOGLE_MARKET_FULL:
                        // For the full market type, in-app billing decides between the in-app
                        // store list and the external store page.
                        if (((TApplication) activity.getApplicationContext()).isIabAvailable()) {
                            acquiredFeatures = AppUtils.openStoreIfOnline(activity);
                        }
                        else {
                            acquiredFeatures = AppUtils.openMarketPage(activity, mode, MarketType.GOOGLE_MARKET_FULL);
                        }
                        break;
                    // Any other market type, including Invalid, falls back to the
                    // GOOGLE_MARKET_FULL store page.
                    default:
                        acquiredFeatures = AppUtils.openMarketPage(activity, mode, MarketType.GOOGLE_MARKET_FULL);
                        break;
                }
                break;
            case OFFICE:
                // OFFICE mode always goes to the in-app store. It still needs network access and
                // returns false when offline.
                acquiredFeatures = AppUtils.openStoreIfOnline(activity);
                break;
            default:
                // Invalid
                break;
        }

        return acquiredFeatures;
    }

    /**
     * Compute license hash.
     *
     * @param context the context
     * @return the license hash
     */
    public static String computeLicenseHash(Context context) {

        // The hashed text is built as follows. If the license is not valid, a decrypted prefix
        // comes first. Then the upper-case app version is added. Then a decrypted suffix is added.
        // Changing this order changes every hash.
        StringBuilder licenseInfo = new StringBuilder();

        String licenseNoHash = "";
        final boolean isLicensed = ((TApplication) context.getApplicationContext()).getLicenseValidator().isValid();
        if (isLicensed == false) {
            // "???" stays as the placeholder if decryption fails, so a fixed string is still
            // hashed.
            licenseNoHash = "???";
            try {
                final String licenseCipher = "JNytbkXOGaE=";
                final String licensePwd = "<LICENSE_PASSWORD>";
                DesCipher iLicenseCryper = DesCipher.createCipher(DesCipher.EncryptionMethod.EM_DES, licensePwd);
                licenseNoHash = iLicenseCryper.decrypt(licenseCipher);
            }
            catch (GeneralSecurityException e) { }

            licenseInfo.append(licenseNoHash);
        }
        // The version is upper-cased so the hash does not depend on the letter case of the version
        // text.
        licenseInfo.append(AppUtils.getAppVersionUpper(context));
        // The same fallback applies here: a failed decryption hashes "???" in place of the suffix.
        String licenseToHash = "???";
        try {
        final String toHashCipher = "gLk9Ay8lFpGSvsLeDUZM6ETRrSjM4S4sQk640ukw9iIXR7xtAd/ahw==";
        final String toHashPwd = "<HASH_PASSWORD>";
            DesCipher iDesLicenseCryper = DesCipher.createCipher(DesCipher.EncryptionMethod.EM_DES, toHashPwd);
            licenseToHash = iDesLicenseCryper.decrypt(toHashCipher);
        }
        catch (GeneralSecurityException e) {
        }
        licenseInfo.append(licenseToHash);

        String md5 = null;
        String licenseInfoString = licenseInfo.toString();
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            digest.update(licenseInfoString.getBytes(), 0, licenseInfoString.length());
            byte[] md5hash = digest.digest();
            StringBuilder bStringHex = new StringBuilder();
            for (byte md5Wrapper : md5hash) {
                // Each byte becomes two lower-case hex digits, with signed bytes formatted as
                // their unsigned value, so 16 digest bytes give 32 characters.
                bStringHex.append( String.format("%02x", md5Wrapper) );
            }
            md5 = bStringHex.toString();
            // Upper case is applied before truncation so the comparable form is uppercase hex.
            md5 = md5.toUpperCase();
        }
        catch (NoSuchAlgorithmException e) {
            // silently ignored, the hash stays null
        }

        if (md5 != null) {
            // Keeps the first 16 hex characters, which is the first 8 bytes of the digest. The
            // result is null only when MD5 is unavailable.
            md5 = md5.substring(0, 16);
        }
        return md5;
    }

    /**
     * Sets the html text.
     *
     * @param textView the text view
     * @param text the text
     */
    public static void setHtmlText(TextView textView, String text) {
        // Both null and empty text hide the view. INVISIBLE keeps its layout space, unlike GONE.
        if (text != null && text.isEmpty() == false) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(app.common.AppUtils.fromHtml(text));
            // LinkMovementMethod makes links in the HTML text clickable.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
            textView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Read file text.
     *
     * @param filePath the file path
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static String readFileText(File filePath) throws IOException {

        BufferedReader br = null;
        try {
            // FileReader uses the platform default charset.
            br = new BufferedReader( new FileReader(filePath) );
            String line;
            StringBuilder text = new StringBuilder();

            while ( (line = br.readLine()) != null) {
                text.append(line);
                // Every line, including the last, ends with CRLF regardless of the file's own line
                // endings. An empty file gives "".
                text.append("\r\n");
            }
            return text.toString();
        }
        finally {
            // Close failures are swallowed so they do not mask a result or an earlier exception.
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) { }
            }
        }
    }

    /**
     * Resolve market type.
     *
     * @param context the context
     * @param appMode the app mode
     * @return the market type
     */
    public static MarketType resolveMarketType(Context context, AppConfig.AppMode appMode) {

        TApplication application = (TApplication) context.getApplicationContext();
        // Modes other than DEMO and OFFICE stay Invalid.
        MarketType marketType = MarketType.Invalid;
        switch (appMode) {
            case DEMO:
                // MOAS is checked before the demo flag, so a MOAS build is never reported as a
                // Google demo.
                if (application.isMoasLicensingSupported()) {
                    marketType = MarketType.MOAS;
                }
                else if (application.isDemoBuild()) {
                    marketType = MarketType.GOOGLE_MARKET_DEMO;
                }
                else {
                    marketType = MarketType.GOOGLE_MARKET_FULL;
                }
                break;
            case OFFICE:
                // OFFICE always maps to GOOGLE_MARKET_DEMO regardless of the build flags.
                marketType = MarketType.GOOGLE_MARKET_DEMO;
                break;
            default:
                break;
        }
        return marketType;
    }

    /**
     * Open market page.
     *
     * @param context the context
     * @param mode the mode
     * @param marketType the market type
     * @return true, if successful
     */
    public static boolean openMarketPage(Context context, AppConfig.AppMode mode, MarketType marketType) {

        boolean acquiredFeatures = false;
        String url = null;
        switch (mode) {
            case DEMO:
                switch (marketType) {
                    case GOOGLE_MARKET_DEMO:
                        url = "market://details?id=com.milerio.android.bluescanner.full";
                        break;
                    case GOOGLE_MARKET_FULL:
                        url = "market://details?id=com.milerio.android.bluescanner.demo";
                        break;
                    default:
                        break;
                }
                break;
            case OFFICE:
                url = "market://details?id=com.milerio.android.bluescanner.office";
                break;
            default:
                // Invalid
                break;
        }

        // Combinations without a URL return false silently, with no toast.
        if (!TextUtils.isEmpty(url)) {
            Intent iIntent = new Intent();
            iIntent.setData(Uri.parse(url));
            // resolveActivity guards against devices with no handler for market: URIs.
            // startActivity would otherwise throw.
            if (iIntent.resolveActivity(context.getPackageManager()) != null) {
                iIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(iIntent);
                acquiredFeatures = true;
            }
            else {
                acquiredFeatures = false;
                Toast iToast = Toast.makeText(context.getApplicationContext(), R.string.commons_error_no_homepage,
                        Toast.LENGTH_SHORT);
                iToast.show();
            }
        }
        return acquiredFeatures;
    }

    /**
     * Escape text.
     *
     * @param text the text
     * @return the string
     */
    public static String escapeText(String text) {
        String escapedText = text;
        // Null and empty text are returned as they are without calling the escaper.
        if (TextUtils.isEmpty(text) == false) {
            escapedText = StringEscapeUtils.unescapeJava(text);
        }
        return escapedText;
    }

    /**
     * Restore database.
     *
     * @param context the context
     * @param sourceFile the backup file
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void restoreDatabase(Context context, File sourceFile) throws IOException {

        // The restore overwrites the live database file in place. The FileOutputStream truncates
        // it before the copy begins.
        File targetFile = context.getApplicationContext().getDatabasePath("wbs_data.db");

        if (!sourceFile.exists())
            throw new IOException("backup file not found!");

        FileChannel src = new FileInputStream(sourceFile).getChannel();
        FileChannel dst = new FileOutputStream(targetFile).getChannel();
        // A single transferFrom call may copy fewer bytes than requested. The returned count is
        // not checked.
        dst.transferFrom(src, 0, src.size());
        src.close();
        dst.close();
    }

    /**
     * Backup database.
     *
     * @param context the context
     * @param targetFile the backup file
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void backupDatabase(Context context, File targetFile) throws IOException {

        // The backup is a raw byte copy of the database file. The target is truncated or created.
        File sourceFile = context.getApplicationContext().getDatabasePath("wbs_data.db");

        if (!sourceFile.exists())
            throw new IOException("database file not found!");

        FileChannel src = new FileInputStream(sourceFile).getChannel();
        FileChannel dst = new FileOutputStream(targetFile).getChannel();
        dst.transferFrom(src, 0, src.size());
        src.close();
        dst.close();
    }

    /**
     * Write file text.
     *
     * @param filePath the file path
     * @param text the text
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void writeFileText(File filePath, String text) throws IOException {

        OutputStreamWriter out = null;
        try {
            // The writer uses the platform default charset and replaces any existing content.
            out = new OutputStreamWriter(new FileOutputStream(filePath));
            out.write(text);
            out.flush();
        }
        finally {
            // As in readFileText, a close failure is swallowed. The data is flushed in the try
            // block, so a failed write still reaches the caller.
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) { }
            }
        }
    }

    /**
     * Gets the nullable long.
     *
     * @param cursor the cursor
     * @param index the column index
     * @param required the throw on null
     * @param defaultValue the default value
     * @return the nullable long
     */
    public static long getNullableLong(Cursor cursor, int index, boolean required, long defaultValue) {

        long value = defaultValue;
        // A NULL column either throws, when required, or yields defaultValue. A stored 0 is
        // returned as 0, not as the default.
        if (cursor.isNull(index)) {
            if (required) {
                // throw
                throw new SQLException(String.format(Locale.getDefault(),
                        "Internal Error: Column %d must not be NULL!", index));
            }
            value = defaultValue;
        }
        else {
            value = cursor.getLong(index);
        }
        return value;
    }

    /**
     * Gets the nullable string.
     *
     * @param cursor the cursor
     * @param index the column index
     * @param required the throw on null
     * @param defaultValue the default value
     * @return the nullable string
     */
    public static String getNullableString(Cursor cursor, int index, boolean required, String defaultValue) {

        String value = defaultValue;
        // Same rule as getNullableLong: NULL is distinguished from an empty string.
        if (cursor.isNull(index)) {
            if (required) {
                // throw
                throw new SQLException(String.format(Locale.getDefault(),
                        "Internal Error: Column %d must not be NULL!", index));
            }
            value = defaultValue;
        }
        else {
            value = cursor.getString(index);
        }
        return value;
    }

    /**
     * Checks if is positive.
     *
     * @param id the item id
     * @return true, if is positive
     */
    public static boolean isPositive(long id) {
        // Zero and negative ids count as not positive.
        return id > 0;
    }

    /**
     * To sort order.
     *
     * @param ascending the ascending
     * @return the string
     */
    public static String toSortOrder(boolean ascending) {
        // The result is meant to be appended to an SQL ORDER BY clause.
        return ascending ? "ASC" : "DESC";
    }

    /**
     * Gets the app version (upper).
     *
     * @param context the context
     * @return the app version upper
     */
    public static String getAppVersionUpper(Context context) {
        // The text is upper-cased with the default locale. computeLicenseHash depends on this
        // exact form.
        return ((TApplication) context.getApplicationContext()).getVersionName().toUpperCase();
    }

}
