package app.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import app.support.StorageDirs;
import app.license2.LicenseClient;
import app.license2.LicenseInfo;
import app.license2.ServerMessage;
import app.stdio.provider.BluetoothProvider;
import app.connection.AbstractServerConfig;
import app.connection.BluetoothDeviceSettings;
import app.connection.BluetoothSppSettings;
import app.connection.ConnectionSettings;
import app.connection.ConnectionType;
import app.connection.HttpConfig;
import app.connection.ServerSettings;
import app.connection.TcpClientConfig;
import app.connection.TcpServerConfig;
import app.connection.UdpClientConfig;
import app.connection.UdpServerConfig;
import app.connection.WebSocketSettings;
import device.connection.DeviceSettings;
import com.obmeren.device.model.DeviceInfo;
import org.java_websocket.SSLSocketChannel2;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.WrappedByteChannel;
import org.java_websocket.enums.Role;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class AppUtils {

    public static BluetoothProvider bluetoothProvider;

    /**
     * Registers a shutdown hook which runs a shutdown task for the given executor.
     *
     * @param name         the name used for the hook thread
     * @param executor     the {@link ExecutorService} to shut down
     */
    public static final void registerShutdownHook(String name, ExecutorService executor) {
        // The hook thread's task gets a two-second limit for the executor shutdown, so a slow
        // executor cannot hold up process exit indefinitely.
        Runtime.getRuntime()
               .addShutdownHook(new Thread(() -> {
                   executor.shutdown();
                   try {
                       if (!executor.awaitTermination(2L, TimeUnit.SECONDS)) {
                           executor.shutdownNow();
                       }
                   } catch (InterruptedException e) {
                       executor.shutdownNow();
                   }
               },
                                           "Crashlytics Shutdown Hook for " + name));
    }

    /**
     * Returns {@code true} if response status is OK.
     * 
     * @param status Response status.
     * @return True if OK otherwise false.
     */
    public static boolean isStatusOk(BillingResult status){
        // Only a response code of 0 counts as OK.
        return status.getResponseCode() == 0;
    }

    /**
     * Returns whether a WIFI or MOBILE network is connected.
     *
     * @param context Process context.
     * @return True if connected, otherwise false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        for (NetworkInfo ni : netInfo) {
            // Types are matched by name, so networks other than WIFI and MOBILE, such as Ethernet,
            // are reported as disconnected.
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected()) {
                    wifiConnected = true;
                }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected()) {
                    mobileConnected = true;
                }
        }

        if ( wifiConnected || mobileConnected)
           return true;
        else
          return false;
    }

/**
     * Creates a thread factory, which can be used with {@link java.util.concurrent.ExecutorService}.
     * The thread counter passed to the factory starts at 1.
     *
     * @param name   the prefix name for the future threads.
     * @return the factory.
     */
    public static final ThreadFactory createThreadFactory(final String name) {
        final AtomicLong threadCount = new AtomicLong(1);
        // The counter starts at 1 and is shared by every thread the factory creates.
        return runnable -> {
            Thread thread = java.util.concurrent.Executors.defaultThreadFactory().newThread(runnable);
            thread.setName(name + threadCount.getAndIncrement());
            return thread;
        };
    }

    public static int getStaticIntField(Class clazz,String fieldName) throws IllegalAccessException, NoSuchFieldException {
        int iVal = 0;
        Field field = clazz.getField(fieldName);
        iVal = field.getInt(null);
        return iVal;
    }
    
    /**
     * Returns if this HTTP method is allowed for body.
     * 
     * @param sMethod HTTP method.
     * @return True if allowed.
     */
    public static boolean isBodyAllowedMethod(String sMethod) {
        // The comparison is case sensitive, so "get" counts as allowing a body.
        if (sMethod.equals("GET") || sMethod.equals("HEAD")) {
            return false;
        }
        return true;
    }
    /**
     * Null safe string comparator.
     * @param sParam1 Process parameter 1.
     * @param sParam2 Process parameter 2.
     * @return True if equal, otherwise false. Note that two strings that
     *         are null, will be returned as true.
     */
    public static boolean isEqualNullSafe(String sParam1, String sParam2) {
        return sParam1 == null ? sParam2 == null : sParam1.equals(sParam2);
    }

    public static int getLaunchTimes(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("android_rate_pref_file", 0);

        return prefs.getInt("android_rate_launch_times", 0);

    }
    public static void openUrl(Context context, String sUrl){
        Uri uri = Uri.parse(sUrl);
        if (uri == null) {
            // Uri.parse does not return null for a non-null string, so a null sUrl throws before
            // this check.
            throw new NullPointerException("URL may not be null.");
        }
        if (uri.getAuthority() == null) {
            throw new InvalidParameterException(String.format("Invalid URL: %s.\nAuthority part is missing.",
                                                              uri.toString()));
        }
        if (uri.getScheme() == null) {
            throw new InvalidParameterException(String.format("Invalid URL: %s.\nScheme is missing.",
                                                              uri.toString()));
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static boolean isEmptyString(String sStr) {
        return sStr == null || sStr.length() == 0;
    }

    @SuppressLint("NewApi")
    public static void scanMediaFile(Context activity, final String fileName) {
        MediaScannerConnection.scanFile(activity, new String[]{fileName}, null, null);
    }

    /**
     * The temporary file that made a new directory visible to the media scanner is removed again,
     * and its removal scanned too.
     */
    public static void onTempFileScanned(File tempFile, Context context, String scannedPath, Uri uri) {
        if (tempFile.delete()) {
            scanMediaFile(context, scannedPath);
        }
    }

    public static LicenseClient.Response parseServerResponse(String sContentType,
                                                        InputStream inputStreamServerResponse,
                                                        XmlPullParserFactory xmlFactory) throws Exception {
        LicenseClient.Response serverResponse = null;
        if (sContentType.equals("text/xml")) {
            XmlPullParser parser = xmlFactory.newPullParser();
            parser.setInput(inputStreamServerResponse, "UTF-8");
            // The root element must be the activation response, and its first child decides
            // between license data and an error message.
            if (parser.nextTag() != XmlPullParser.START_TAG) {
                throw new Exception("Invalid server response");
            }
            if (!parser.getName().equals("MILERIO_ActivationResponse")) {
                throw new Exception("Unknown server response");
            }

            if (parser.nextTag() != XmlPullParser.START_TAG) {
                throw new Exception("Unknown server response");
            }

            String sName = parser.getName();
            if (sName.equals("License")) {
                serverResponse = new LicenseInfo(parser);
            } else if (sName.equals("Error")) {
                serverResponse = new ServerMessage(parser);
            } else {
                throw new Exception("Unknown server content response");
            }
        } else if (sContentType.startsWith("text/")) {
            // HTML...
            byte[] buffer = new byte[4096];
            // A single read of up to 4096 bytes is used, so a longer text body is cut; a read of
            // -1 at once makes the String constructor throw.
            int iCount = inputStreamServerResponse.read(buffer);
            serverResponse = new ServerMessage(new String(buffer, 0, iCount));
        }
        if (serverResponse != null) {
            return serverResponse;
        } else {
            throw new Exception("Unknown server response");
        }
    }

    /**
     * Checks contained enum parameter for correctness.
     * @param cEnumClass Process enum type.
     * @param sParam Process parameter.
     * @return True if parameter is valid, otherwise false.
     */
    public static <T extends Enum<T>> boolean isValidEnumParam(Class<T> cEnumClass, String sParam) {
        if (cEnumClass == null) {
            throw new NullPointerException("enumType == null");
        }

        if (sParam == null) {
            throw new NullPointerException("sParam == null");
        }

        int iPos = sParam.lastIndexOf('.');
        // A dot is required and may not be the last character, so "X.Y" keeps "Y" while "Y" alone
        // or "X." is rejected with IllegalArgumentException instead of returning false.
        if (iPos < 0 || iPos >= sParam.length() - 1) {
            throw new IllegalArgumentException(String.format("Invalid parameter: %s", sParam));
        }

        // Only the part after the last dot is matched against the constant names, so any qualifier
        // before it is ignored.
        sParam = sParam.substring(iPos + 1);
        try {
            Enum.valueOf(cEnumClass, sParam);
            return true;
        } catch (Exception e) { /* ignore it */ }

        return false;
    }

    /**
     * Checks contained enum parameter for correctness.
     * @param cEnumClass Process enum type.
     * @param sParam Process parameter.
     * @return Corresponding item if parameter is valid.
     * @throws IllegalArgumentException If parameter is not valid.
     */
    public static <T extends Enum<T>> T parseEnumParam(Class<T> cEnumClass, String sParam) {
        if (cEnumClass == null) {
            throw new NullPointerException("enumType == null");
        }

        if (sParam == null) {
            throw new NullPointerException("sParam == null");
        }

        int iPos = sParam.lastIndexOf('.');
        if (iPos < 0 || iPos >= sParam.length() - 1) {
            throw new IllegalArgumentException(String.format("Invalid parameter: %s", sParam));
        }

        // Same checks as isValidEnumParam, but an unknown name throws from Enum.valueOf rather
        // than returning false.
        sParam = sParam.substring(iPos + 1);
        return Enum.valueOf(cEnumClass, sParam);
    }

    /**
     * Moves a file; copies it and removes the source when renaming fails.
     * @param sInputFileString Input resource file.
     * @param sOutputFileString Output file name, which will be created.
     * @throws IOException Throws if there are pathname errors or file can't be read.
     */
    public static void moveFile(String sInputFileString, String sOutputFileString) throws IOException {
        File inputFile = new File(sInputFileString);
        File outputFile = new File(sOutputFileString);

        // Renaming fails across file systems, so the content is copied and the source removed
        // instead.
        if (!inputFile.renameTo(outputFile)) {
            copyFile(inputFile, outputFile);
            // If the source cannot be deleted, the copy is removed too so the file does not end up
            // in two places.
            if (!inputFile.delete()) {
                outputFile.delete();
                throw new IOException("Cannot remove the file '" + inputFile.getAbsolutePath() + "'");
            }
        }
    }

    /**
     * Returns device reconnect summary.
     * @param context Process context.
     * @param deviceSettings Device settings.
     * @return Device reconnect summary.
     */
    public static String getReconnectSummary(Context context, DeviceSettings deviceSettings) {
        String ret;
        // The summary shows retries and interval only when the connection type supports
        // reconnecting and reconnect is on.
        if (deviceSettings.datasourceType.isReconnectable() && deviceSettings.reconnectEnabled){
            Resources res = context.getResources();
            ret = String.format(res.getString(R.string.stdio_preferences_device_reconnect_summary_on),
                                Integer.toString(deviceSettings.reconnectAttempts),
                                formatMilliseconds(context, Integer.toString(deviceSettings.reconnectDelay)));
        } else {
            ret = context.getString(R.string.stdio_preferences_device_reconnect_summary_off);
        }
        return ret;
    }

    /**
     * Returns the file for the name from {@link StorageDirs}.
     *
     * @param sFileName file name.
     * @return Corresponding file.
     */
    @SuppressWarnings("deprecation")
    public static File getCacheFileForName(String sFileName) {
        return StorageDirs.getInstance().getRootFile(sFileName);
    }

    /**
     * Creates the file for the name within the app's private directory in internal the space.
     * @param context Process context.
     * @param sFileName file name.
     * @return Corresponding file.
     */
    public static File getInternalFile(Context context, String sFileName) {
        return new File(context.getFilesDir(), sFileName);
    }

    /**
     * Joins array of strings to a string separated by delimiter.
     *
     * @param stringArray the array of strings to be joined
     * @param delimiter   the delimiter
     */
    public static String joinStrings(String[] stringArray, String delimiter) {
        String joinedString = null;
    
        if (stringArray != null) {
            StringBuilder builder = new StringBuilder();
            boolean first = true;

            for (String string : stringArray) {
                // Null elements are appended as "null"; a null array returns null rather than an
                // empty string.
                if (first) first = false;
                else builder.append(delimiter);

                builder.append(string);
            }

            joinedString = builder.toString();
        }

        return joinedString;
    }


    /**
     * Reads from the provided SSL channel into the specified input buffer.
     *
     * @param inputBuffer  an input buffer.
     * @param session      the current WebSocket session
     * @param secureChannel an SSL channel from which to read.
     * @return a boolean indicating if any bytes were read or will be read from the socket. If false, this means that we
     * are waiting for more handshake, so the next operation will be a read operation.
     * @throws SSLException if the SSL connection is insecure.
     */
    public static boolean readSslIntoBuffer(ByteBuffer inputBuffer, WebSocketImpl session, WrappedByteChannel secureChannel) throws SSLException {
        inputBuffer.clear();
        // The read goes through the secure channel, which may consume bytes for its handshake
        // while leaving the buffer empty.
        final int readResult = ((SSLSocketChannel2) secureChannel).readMore(inputBuffer);

        // Flip prepares the buffer for reading even on end of stream, so callers see the bytes
        // read, possibly none.
        inputBuffer.flip();

        // -1 means the peer closed; the session is notified and false tells the caller to stop
        // reading.
        if (readResult == -1) {
            session.eot();
            return false;
        }

        return secureChannel.isNeedRead();
    }
    /**
     * Reads the next set of bytes, if any from the current WebSocket session.
     *
     * @param inputBuffer   an input buffer.
     * @param session       the current WebSocket session.
     * @param byteChannel   a channel from which to read.
     * @return an boolean indicating there are more bytes to read (true) and if not false.
     * @throws IOException if the state is invalid or if an I/O Error is detected.
     */
    public static boolean readIntoBuffer(ByteBuffer inputBuffer, WebSocketImpl session, ByteChannel byteChannel) throws IOException {
        inputBuffer.clear();
        final int readResult = byteChannel.read(inputBuffer);

        inputBuffer.flip();

        if (readResult == -1) {
            session.eot();
            return false;
        }

        // Zero bytes read means nothing is available now, which returns false without closing the
        // session.
        return (readResult != 0);
    }

    /**
     * Creates Spanned with HTML from input string.
     * It becomes depricated from API 24 but Html.from Html(String source, int flags) was added in 24 only.
     * @param sSource Source to be converted to HTML.
     * @return Spanned in HTML format.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String sSource){
        // Both branches give the same legacy parsing; the flag overload exists only from API 24.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(sSource, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(sSource);
    }

    /**
     * Resolves a file path for the specified Uri; copies the content to the cache when no path is found.
     * @param context Process context.
     * @param uri Uri of file.
     * @return Path to file, or null.
     */
    public static String getFilePathFromUri(Context context,Uri uri)
    {
        String path=null;
        String uriPath = (uri != null) ? uri.getScheme() : null;
    
        final int SDK_INT = Build.VERSION.SDK_INT;

        if (uriPath != null) {
          if (uriPath.equals(ContentResolver.SCHEME_CONTENT)) {
            if (SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
               // Convert document URI into file path.
               if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                  String docId = DocumentsContract.getDocumentId(uri);
                  // The document id has the form "type:relative/path"; an id without a colon makes
                  // split[1] throw ArrayIndexOutOfBoundsException.
                  String[] split = docId.split(":");
                  String type = split[0];
    
                  if ("primary".equalsIgnoreCase(type)) {
                     path = Environment.getExternalStorageDirectory() + "/" + split[1];
                  }
                  else {
                     path = "/storage/" + type + "/" + split[1];
                  }
               }
               else if ("com.google.android.apps.docs.storage".equals(uri.getAuthority())) {
                  path = copyUriToCache(context, uri);
               } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                  String id = DocumentsContract.getDocumentId(uri);
                  if (id != null) {
                     // Ids with the "raw:" prefix already carry the file path after the
                     // four-character prefix.
                     if (id.startsWith("raw:"))
                        path = id.substring(4);
                     else {
                     
                  		// Before API 29 a numeric id is tried against the download content URIs; a
                  		// non-numeric id makes Long.valueOf throw NumberFormatException.
                  		if (Build.VERSION.SDK_INT < 29) {
                     
                     String[] contentUriPrefixesToTry = new String[]{
                        "content://downloads/public_downloads", "content://downloads/my_downloads"
                     };
                     for (String contentUriPrefix : contentUriPrefixesToTry) {
                        // Stops at the first prefix that resolves to a path.
                        if (path != null)
                           break;
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), Long.valueOf(id));
                        path = getDataColumn(context, contentUri, null, null);
                        
                       }
                  }
                     }
                     
                     // Without a resolvable path the content is copied into the cache so a file
                     // path can still be returned.
                     if (path == null)
                       path = copyUriToCache(context, uri);
                  }
               }
               // MediaProvider
               else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                  String docId = DocumentsContract.getDocumentId(uri);
                  String[] split = docId.split(":");
                  String type = split[0];
                  
                  Uri mediaUri = null;
                  if ("image".equals(type)) {
                     mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                  }
                  else if ("video".equals(type)) {
                     mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                  }
                  else if ("audio".equals(type)) {
                     mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                  }
                  
                  String selection = "_id=?";
                  // The part after the colon is the MediaStore row id; types other than image,
                  // video or audio give a null path.
                  String[] selectionArgs = new String[]{split[1]};
                  
                  if (mediaUri != null)
                     path = getDataColumn(context, mediaUri, selection, selectionArgs);
               }
            }
            else if ("content".equalsIgnoreCase(uri.getScheme())) {
               path = getDataColumn(context, uri, null, null);
               if (path == null) {
                  path = copyUriToCache(context, uri);
               }
            }
            else if ("file".equalsIgnoreCase(uri.getScheme())) {
               path = uri.getPath();
            }
          }
          else if (uriPath.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT))
          {
             path = getDataColumn(context, uri, null, null);
          }
          else if (uriPath.equalsIgnoreCase(ContentResolver.SCHEME_FILE))
          {
             path = uri.getPath();
          }
          else
          {
             // Unknown schemes return the URI path, or the whole URI string when it has no path.
             path = uri.getPath();
             if(path == null)
                path = uri.toString();
         }
    }
    return path;
    }
    /**
     * Writes enum to parcel.
     * @param parcel Process parcel.
     * @param value Process enum value.
     */
    public static <E extends Enum<E>> void writeEnum(Parcel parcel, E value) {
        if (value != null) {
             parcel.writeInt(value.ordinal());
        } else {
             parcel.writeInt(-1);
        }
    }
    /**
     * Creates connection settings for the specified type.
     * @param connType Connection type.
     * @return Corresponding connection settings.
     */
    public static ConnectionSettings createDataSource(ConnectionType connType) {
        switch (connType) {
            case BLUETOOTH_CLIENT: return new BluetoothDeviceSettings();
            case BLUETOOTH_SERVER: return new BluetoothSppSettings();
            case HTTP_CLIENT: return new HttpConfig();
            case TCP_CLIENT: return new TcpClientConfig();
            case TCP_SERVER: return new TcpServerConfig();
            case UDP_CLIENT: return new UdpClientConfig();
            case UDP_SERVER: return new UdpServerConfig();
            case WEBSOCKET_CLIENT: return new ServerSettings();
            case WEBSOCKET_SERVER: return new WebSocketSettings();
        }

        throw new EnumConstantNotPresentException(ConnectionType.class, "Unknown data source type!");
    }

    /**
     * Reads enum from parcel.
     * @param parcel Process parcel.
     * @param enumClass Process enum class.
     * @return Corresponding enum value.
     */
    public static <E extends Enum<E>> E readEnum(Parcel parcel, Class<E> enumClass) {
        int index = parcel.readInt();
        if (index != -1) {
            // The index is an ordinal written by writeEnum; reordering or removing constants
            // between write and read changes the returned value or throws
            // ArrayIndexOutOfBoundsException.
            return enumClass.getEnumConstants()[index];
        }

        return null;
    }
    /**
     * Returns string with URL and possible query.
     * @param url Url parts.
     * @return String with URL and possible query.
     */
    public static String toUriString(okhttp3.HttpUrl url) {
        String sUrl = url.scheme() + "://" + url.host() + ":" + url.port() + url.encodedPath();
        final String sQuery = url.encodedQuery();
        if (sQuery != null) {
            // The query is appended only when present, so no bare "?" is added.
            sUrl += "?" + sQuery;
        }
        return sUrl;
    }

    /**
     * Returns data summary from device settings.
     * @param context Process context.
     * @param deviceSettings Device settings. 
     * @return Data summary from device settings.
     */
    public static String getDataSummary(Context context, DeviceSettings deviceSettings) {
        String ret = null;
        if (deviceSettings.needsDataAssembly()) {
            Resources res = context.getResources();

            String dataSizeSummary;
            if (deviceSettings.dataSizeEnabled) {
                String dataSize = Integer.toString(deviceSettings.dataSize);
                dataSizeSummary = String.format(res.getString(R.string.stdio_preferences_item_summary_bytes), dataSize);
            } else {
                dataSizeSummary = res.getString(R.string.stdio_preferences_device_data_size_summary_off);
            }

            String timeoutSummary;
            if (deviceSettings.dataTimeoutEnabled) {
                timeoutSummary = formatMilliseconds(context, Integer.toString(deviceSettings.dataTimeout));
            } else {
                timeoutSummary = res.getString(R.string.stdio_preferences_device_data_timeout_summary_off);
            }

            String delimiterSummary;
            if (deviceSettings.dataDelimiterEnabled) {
                delimiterSummary = String.format(res.getString(R.string.stdio_preferences_device_data_delimiter_summary_on), deviceSettings.dataDelimiter);
            } else {
                delimiterSummary = res.getString(R.string.stdio_preferences_device_data_delimiter_summary_off);
            }

            // The enabled sub-summaries are joined with ", "; empty ones are skipped.
            ret = String.format(res.getString(R.string.stdio_preferences_device_data_assembly_summary_on),
                                joinNonEmpty(new String[]{dataSizeSummary, timeoutSummary, delimiterSummary}, ", "));
        } else {
            ret = context.getString(R.string.stdio_preferences_device_data_assembly_summary_off);
        }
        return ret;
    }

    /**
     * Parse string into {@link Boolean} with fallback value.
     *
     * @param value    to parse
     * @param fallback to use
     * @return result
     */
    public static Boolean parseBooleanOr(String value, Boolean fallback) {
        return value != null ? Boolean.valueOf(value) : fallback;
    }

    /**
     * Returns device connection summary.
     * @param context Process context.
     * @param deviceSettings Device settings.
     * @return String which represents connection summary.
     */
    public static String getConnectionSummary(Context context, DeviceSettings deviceSettings){
        String sRet;
        if(!deviceSettings.datasourceSettings.isValid()){
            sRet = context.getString(R.string.stdio_preferences_bluetooth_client_summary_unconfigured);
        } else {
            String sConnectionSummary;
            // Each case casts connectionSettings to the class that createDataSource builds for the
            // same type.
            switch (deviceSettings.datasourceType) {
                case BLUETOOTH_CLIENT: {
                    final String sDeviceSummary = String.format(context.getString(R.string.stdio_preferences_bluetooth_device_summary),
                                                                ((BluetoothDeviceSettings) deviceSettings.datasourceSettings).name,
                                                                ((BluetoothDeviceSettings) deviceSettings.datasourceSettings).address);
                    sConnectionSummary = String.format(context.getString(R.string.stdio_preferences_bluetooth_client_summary),
                                                       sDeviceSummary);
                    break;
                }
                case BLUETOOTH_SERVER: {
                    sConnectionSummary = String.format(context.getString(R.string.stdio_preferences_bluetooth_server_summary),
                                                       ((BluetoothSppSettings) deviceSettings.datasourceSettings).serviceName);
                    break;
                }
                case HTTP_CLIENT: {
                    final HttpConfig httpDataSource = ((HttpConfig) deviceSettings.datasourceSettings);
                    final String sUrlSummary = String.format(context.getString(R.string.stdio_preferences_http_client_summary),
                                                             httpDataSource.requestMethod,
                                                             httpDataSource.address);

                    String sSslSummary;
                    if (httpDataSource.ssl.sslEnabled) {
                        sSslSummary = context.getString(R.string.stdio_preferences_ssl_summary_on);
                    } else {
                        sSslSummary = context.getString(R.string.stdio_preferences_ssl_summary_off);
                    }
                    sConnectionSummary = joinNonEmpty(new String[]{ sUrlSummary,
                                                                    sSslSummary }, ", ");
                    break;
                }
                case TCP_CLIENT: {
                    final AbstractServerConfig diSettings = (TcpClientConfig) deviceSettings.datasourceSettings;
                    final String sSummary = String.format(context.getString(R.string.stdio_preferences_inet_client_summary),
                                                          diSettings.address, Integer.toString(diSettings.port));
                    sConnectionSummary = sSummary;
                    break;
                }
                case TCP_SERVER: {
                    TcpServerConfig diSettings = (TcpServerConfig) deviceSettings.datasourceSettings;
                    sConnectionSummary = String.format(context.getString(R.string.stdio_preferences_inet_server_summary),
                                                       Integer.toString(diSettings.port));
                    break;
                }
                case UDP_CLIENT: {
                    final AbstractServerConfig diSettings = (UdpClientConfig) deviceSettings.datasourceSettings;
                    final String sSummary = String.format(context.getString(R.string.stdio_preferences_inet_client_summary),
                                                          diSettings.address, Integer.toString(diSettings.port));
                    sConnectionSummary = sSummary;
                    break;
                }
                case UDP_SERVER: {
                    final UdpServerConfig diSettings = (UdpServerConfig) deviceSettings.datasourceSettings;
                    sConnectionSummary = String.format(context.getString(R.string.stdio_preferences_inet_server_summary),
                                                       Integer.toString(diSettings.port));
                    break;
                }
                case WEBSOCKET_CLIENT: {
                    final ServerSettings diSettings = (ServerSettings) deviceSettings.datasourceSettings;
                    String sUrlSummary = String.format(context.getString(R.string.stdio_preferences_inet_client_summary),
                                                       diSettings.address, Integer.toString(diSettings.port));
                    String sSslSummary;
                    if (diSettings.settings.sslEnabled) {
                        sSslSummary = context.getString(R.string.stdio_preferences_ssl_summary_on);
                    } else {
                        sSslSummary = context.getString(R.string.stdio_preferences_ssl_summary_off);
                    }
                    sConnectionSummary = joinNonEmpty(new String[]{sUrlSummary, sSslSummary}, ", ");
                    break;
                }
                case WEBSOCKET_SERVER: {
                    sConnectionSummary = String.format(context.getString(R.string.stdio_preferences_inet_server_summary),
                                                       Integer.toString(((WebSocketSettings) deviceSettings.datasourceSettings).port));
                    break;
                }
                // An unmatched ordinal leaves an empty part, which joinNonEmpty then drops, so the
                // summary starts with the data part.
                default: {
                    sConnectionSummary = "";
                    break;
                }
            }
            String sDataSummary = AppUtils.getDataSummary(context, deviceSettings);
            String sReconnectSummary = AppUtils.getReconnectSummary(context, deviceSettings);
            // Empty parts are dropped, so no separator is left dangling.
            sRet = joinNonEmpty(new String[]{ sConnectionSummary, sDataSummary, sReconnectSummary }, " | ");
        }
        return sRet;
    }

    /**
     * Returns the first asset folder (localized, default, then English) that contains the file.
     * @param context Process context.
     * @param directoryPath Process directory path.
     * @param fileName Process file name.
     * @return String which represents the folder path.
     */
    public static String findLocalizedAssetPath(Context context, String directoryPath, String fileName){
        List<String> assetsFolders = new ArrayList<>();
        // Lookup order is the localized folder, the plain folder, then English; when none has the
        // file the plain folder is returned anyway.
        assetsFolders.add(directoryPath + "-" + TApplication.getLanguageCode() + "/");
        assetsFolders.add(directoryPath + "/");
        assetsFolders.add(directoryPath + "-en/");
        for (String folder : assetsFolders) {
            String filePath = folder + fileName;
            boolean isExist;
            try {
                InputStream ims = context.getAssets().open(filePath);
                ims.close();
                isExist = true;
            } catch (IOException ex) {
                isExist = false;
             }
            if(isExist){
                return folder;
            }
        }
        return directoryPath + "/";
    }

    /**
     * Tries to write some data to the specified channel.
     *
     * @param session     the current WebSocket session
     * @param byteChannel a channel to write.
     * @throws IOException if an IO error is detected.
     */
    public static boolean flushWrites(WebSocketImpl session, ByteChannel byteChannel) throws IOException {
        ByteBuffer byteBuffer;
        WrappedByteChannel secureChannel = null;
        // Only the head buffer is peeked; it is polled once fully written, so a partly written
        // buffer stays queued and the call returns false for a later retry.
        if ((byteBuffer = session.outQueue.peek()) == null) {
            if (byteChannel instanceof WrappedByteChannel) {
                secureChannel = (WrappedByteChannel) byteChannel;
                // With nothing queued, a pending secure channel write is pushed out so the
                // handshake or wrapped data can progress.
                if (secureChannel.isNeedWrite()) {
                    secureChannel.writeMore();
                }
            }
        } else {
            do {
                byteChannel.write(byteBuffer);
                if (byteBuffer.remaining() > 0) {
                    return false;
                } else {
                    session.outQueue.poll();
                }
            } while ((byteBuffer = session.outQueue.peek()) != null);
        }

        // The close call only runs after the queue has drained and a close is pending, and only
        // for the SERVER role; closeConnection() throws unless flushAndClose came first.
        if (session.outQueue.isEmpty() && session.isFlushAndClose()) {
            final org.java_websocket.drafts.Draft state = session.getDraft();

            if (state != null) {
                final Role role = state.getRole();

                if (role != null && role == Role.SERVER) {
                    synchronized (session) {
                        session.closeConnection();
                    }
                }
            }
        }

        // Returns false while the secure channel still reports pending data, so the caller keeps
        // flushing.
        return !((secureChannel != null) && secureChannel.isNeedWrite());
    }

    /**
     * Loads keystore from the key store file.
     * @param keyStoreDescriptor Process key store descriptor.
     * @return Corresponding key store.
     * @throws Exception
     */
    public static KeyStore loadKeyStore(final DeviceInfo keyStoreDescriptor) throws Exception{
    // The descriptor's name field gives the key store type, address the file path and label the
    // password.
    KeyStore ks = KeyStore.getInstance(keyStoreDescriptor.name);
    File httpsFile = new File(keyStoreDescriptor.address);
    ks.load(new java.io.FileInputStream(httpsFile), keyStoreDescriptor.label.toCharArray());
    return ks;
    }


    /**
     * Copy the source input stream to the target output stream.
     * Note that this function closes both input and output streams.
     *
     * @param input  Input stream
     * @param output Output stream
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int read;

            // The loop stops on a read of 0 as well as -1, so a stream that returns 0 before its
            // end is cut short.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Compress specified bitmap.
     * @param bitmap Process bitmap.
     * @param format Format of target bitmap.
     * @param iQuality Quality of compression on the scale from 0 to 100.
     * @return Compressed byte array.
     */
    public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int iQuality) {
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        bitmap.compress(format, iQuality, ostream);
        return ostream.toByteArray();
    }


    public static String formatMilliseconds(Context context, String sMilliseconds) {
        return String.format(context.getString(R.string.stdio_preferences_item_summary_ms), sMilliseconds);
    }

    /**
     * Configures SSL context for connection.
     * @param sProtocol Protocol.
     * @param aX509TrustManager Process trust manager.
     * @param keyStore Process key store.
     * @param sPassword Process passwod for key store.
     * @return Initialized SSL context.
     */
    public static SSLContext createSslContext(String sProtocol,
                                              TrustManager[] aX509TrustManager,
                                              KeyStore keyStore,
                                              String sPassword) throws Exception {
        final String sAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(sAlgorithm);
        keyManagerFactory.init(keyStore, sPassword.toCharArray());

        // Without explicit trust managers, peers are checked against the same key store that holds
        // the client key.
        if (aX509TrustManager == null) {
            // Without explicit trust managers, the key store is used as trust store.
            final String sTrustAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(sTrustAlgorithm);
            tmf.init(keyStore);
            aX509TrustManager = tmf.getTrustManagers();
        }

        SSLContext context = SSLContext.getInstance(sProtocol);
        // A null SecureRandom lets the provider pick its default source.
        context.init(keyManagerFactory.getKeyManagers(), aX509TrustManager, null);
        return context;
    }
    public static void openLocationSettings(Context context,
                                            DialogInterface dialog,
                                            int which) {
        context.startActivity(new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void handleDialogChoice(boolean mExitApp, Context context, final String  mExitMessage,DialogInterface dialog, int id)
    {
        if(mExitApp){
            Toast.makeText(context, mExitMessage, Toast.LENGTH_LONG)
                    .show();
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(startMain);
        } else {
            dialog.cancel();
        }
    }
    /**
     * Helper method to check whether the specified CharSequence is null or empty.
     *
     * @param sCharSequence the CharSequence to be checked
     * @return true(null/empty), if the CharSequence is null or has a length of zero
     *         (0), otherwise false
     */
    public static boolean isEmptyText(CharSequence sCharSequence) {
        return (sCharSequence == null || sCharSequence.length() == 0);
    }

    /**
     * Creates the folders and file pointed by filePath.
     * @param filePath the path of the new file
     * @param isEmptyCreation the flag used to determine if it must creates an empty file
     * @exception IOException , if it can't create new file or folder
     */
    public static void createFile(String filePath, boolean isEmptyCreation) throws IOException {
        File file = new File(filePath);
        File parentFile = file.getParentFile();
        // A path without a parent uses the current directory and skips directory creation.
        if (parentFile != null) {
            // mkdirs returns false when the directory already exists, so the outcome is checked
            // with isDirectory instead.
            parentFile.mkdirs();
            if (!parentFile.isDirectory()) {
                throw new IOException("Cannot create directory '" + parentFile.getAbsolutePath() + "'.");
            }
        }
        if (isEmptyCreation) {
            // createNewFile returns false for an existing file, so an existing path throws here as
            // well.
            if ((!file.createNewFile()) || (!file.isFile())) {
                throw new IOException("Cannot create file '" + file.getAbsolutePath() + "'.");
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void deleteAndNotify(File file, Context context,
                                       String directory, Uri contentUri) {
        file.delete();
        // The media scanner is told about the deleted path so media listings drop the removed
        // file.
        AppUtils.scanMediaFile(context, file.toString());
         
    }

    /**
     * Joins set of strings to a string separated by delimiter.
     *
     * @param stringArray the set of strings to be joined
     * @param delimiter   the delimiter
     */
    public static String joinSet(Set<String> stringArray, String delimiter) {
        String joinedString = null;
    
        if (stringArray != null) {
            StringBuilder builder = new StringBuilder();
            boolean first = true;

            for (String string : stringArray) {
                if (first) first = false;
                else builder.append(delimiter);

                builder.append(string);
            }

            joinedString = builder.toString();
        }
        return joinedString;
    }

    /**
     * Returns enum value or fallback
     *
     * @param enumClass the enum type
     * @param value     to convert.
     * @param fallback  if parsing failed
     * @return enum value or fallback
     */
    public static <T extends Enum<T>> T parseEnumOr(Class<T> enumClass, String value, T fallback) {
        if (value != null) {
            try {
                // Names must match exactly, including case, or the fallback is returned; a null
                // enumClass still throws.
                return Enum.valueOf(enumClass, value);
            } catch (IllegalArgumentException ignore) {
            }
        }

        return fallback;
    }

    public static void openPlayStore(final Activity activity,
                                     final DialogInterface dialog,
                                     final int which) {
        // Creates new Intent in order to start Google Play.
        String appPackageName = "com.rhmsoft.fm";
        Intent mIntentLikeFace = new Intent(Intent.ACTION_VIEW);
        mIntentLikeFace.setData(Uri.parse("https://play.google.com/store/apps/details?id=" +
                                          appPackageName +"&hl=en"));
        activity.startActivity(mIntentLikeFace);
    }
    /**
     * Returns the value of the _data column for the Uri, or null if it can't be queried.
     *
     * @param context The context.
     * @param uri The Uri to query.
     * @param selection The selection, or null.
     * @param selectionArgs The selection arguments, or null.
     */
    @SuppressWarnings("deprecation")
    public static String getDataColumn(Context context, Uri uri, String selection,
        String[] selectionArgs) {

        String path = null;

        if (uri == null) {
            return null;
        }

        String[] projection = {
            MediaStore.Files.FileColumns.DATA
        };

        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
            if (cursor == null) {
                return null;
            }
            // An empty result leaves the path null; query errors are swallowed and also give null.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                path = cursor.getString(columnIndex);
            }
        }
        catch (Exception e) {
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }
    
    public static String copyUriToCache(Context context,Uri uri){
        
        String displayName = null;
       String mimeType=context.getContentResolver().getType(uri);
      
      if (mimeType != null) {
         Cursor returnCursor =
              context.getContentResolver().query(uri, null, null, null, null);
         
         if (returnCursor != null) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // The name is read only when the column exists and the cursor has a first row.
            if (nameIndex >= 0 && returnCursor.moveToFirst()) {
               displayName = returnCursor.getString(nameIndex);
            }
            returnCursor.close();
         }
      }
      
    		String filename = "tempfile";
    		if (displayName != null) {
    			// Only the last name element is kept, and empty, "." and ".." fall back to
    			// "tempfile", so the copy stays inside the cache directory. Equal display names
    			// overwrite the same cache file.
    			String baseName = new File(displayName).getName();
    			if (!baseName.isEmpty() && !baseName.equals(".") && !baseName.equals("..")) {
    				filename = baseName;
    			}
    		}
    	File cache = new File(context.getCacheDir(), filename);
    
     try {
		// copyStream closes both streams; an IOException yields null instead of a path.
		copyStream(context.getContentResolver().openInputStream(uri), new FileOutputStream(cache));
		return cache.getAbsolutePath();
	} catch (IOException e) {
		// Copy failed; no path available.
	}
     
     return null;
        
    }

    /**
     * Replace all instances of a String in a String.
     *
     * @param sString source String
     * @param sRepl    String to replace
     * @param sWith    String to replace with
     * @return               The resulting String
     */
    public static String replaceAll(final String sString,
                                    final String sRepl,
                                    final String sWith) {
         if (isEmptyText(sString) || isEmptyText(sRepl) || (sWith == null)) {
             // Nothing to replace; return original string by default
             return sString;
         }

         int iRepeat = -1;
         int iEnd    = sRepl.length();
         // Extra capacity guesses sixteen growing replacements; for example replacing "a" with
         // "abc" adds 2 * 16 = 32 chars. Shrinking replacements add nothing. This only sizes the
         // buffer and does not limit the result.
         int iGreater = sWith.length() - iEnd;
         iGreater = (iGreater < 0) ? 0 : iGreater;
         iGreater *= 16;
         String sResult = sString;
         int i = sResult.indexOf(sRepl, 0);

         if (i != -1) {
             StringBuilder aBuffer = new StringBuilder(sString.length() + iGreater);
             int iPos  = 0;

             while (i != -1) {
                 aBuffer.append(sResult.substring(iPos, i));
                 aBuffer.append(sWith);
                 // The search resumes after the inserted match, so overlapping matches are not
                 // counted twice: "aaa" with "aa" replaced by "b" gives "ba".
                 iPos   = i + iEnd;
                 i = sResult.indexOf(sRepl, iPos);

                 // iRepeat starts at -1 and only decreases, so it never reaches 0 and every
                 // occurrence is replaced; a positive start would cap the number of replacements.
                 if (--iRepeat == 0) {
                     break;
                 }
             }

             // Append remaining characters
             aBuffer.append(sResult.substring(iPos));
             sResult = aBuffer.toString();
         }
         return sResult;
     }

    
    public static int getStatusCategory(int status){
        // 2xx and 4xx both give 0, 3xx and everything else, including 1xx and 5xx, give 1.
        if (status >= 200 && status <=299)
          return 0;
      if (status >= 300 && status <=399)
          return 1;
      if (status >= 400 && status <=499)
          return 0;
      return 1;
    }
    
    public static String joinNonEmpty(String[] itemsToJoin, String delimiter) {
        StringBuilder joinedString = new StringBuilder();
        for (int i = 0; i < itemsToJoin.length; i++) {
            String item = itemsToJoin[i];
            if (!isEmptyString(item)) {
                // The delimiter goes only between items that are kept, so null or empty items
                // leave no doubled separators.
                String separator = joinedString.length() == 0 ? "" : delimiter;
                joinedString.append(separator + item);
            }
        }
        return joinedString.toString();
    }
    /**
     * Scale image to desirable size.
     * @param bitmap Process bitmap.
     * @param iMaxSize Desirable max size of image.
     * @param bFilter True if filtering should be used otherwise false.
     * @return Scaled bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int iMaxSize, boolean bFilter) {
        int iWidth  = bitmap.getWidth();
        int iHeight = bitmap.getHeight();

        boolean bToScale = true;
        // The longer side is clamped to iMaxSize and the other side keeps the ratio; for example
        // 4000x3000 with iMaxSize 1000 gives 1000x750. Square images take the height branch.
        if (iWidth > iHeight) {
            if (iWidth <= iMaxSize) {
                bToScale = false;
            } else {
                iHeight = Math.round((float) iHeight * iMaxSize / iWidth);
                iWidth  = iMaxSize;
            }
        } else {
            if (iHeight <= iMaxSize) {
                bToScale = false;
            } else {
                iWidth  = Math.round((float) iWidth * iMaxSize / iHeight);
                iHeight = iMaxSize;
            }
        }

        if (bToScale) {
            // Large images are first reduced to twice the target size.
            if (bitmap.getWidth() > 2 * iWidth || bitmap.getHeight() > 2 * iHeight) {
                bitmap = Bitmap.createScaledBitmap(bitmap, 2 * iWidth, 2 * iHeight, true);
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, iWidth, iHeight, bFilter);
        }
        return bitmap;
    }

    /**
     * Parse string into {@link Integer} with fallback value.
     *
     * @param value    to parse
     * @param fallback to use
     * @return result
     */
    public static Integer parseIntegerOr(String value, Integer fallback) {
        // Null and unparseable text both give the fallback.
        if (value != null) try {
            return Integer.valueOf(value);
        } catch (NumberFormatException ignore) {
        }

        return fallback;
    }
    /**
     * Returns a qualified class name
     *
     * @param clazz the class used to create the qualified name
     * @param name  the value of the qualified class name
     * @return qualified class name
     */

    public static String getQualifiedName(Class clazz, String name) {
         return String.format("%s.%s", clazz.getCanonicalName(), name);
     }

    /**
     * Copies file.
     * @param inputFile Input resource file.
     * @param outputFile Output file name, which will be created.
     * @throws IOException Throws if there are pathname errors or file can't be read.
     */
    public static void copyFile(File inputFile, File outputFile) throws IOException {
        AppUtils.copyStream(new FileInputStream(inputFile), new FileOutputStream(outputFile));
    }

    /**
     * Parse object into {@link Integer} with fallback value.
     *
     * @param value    to parse as Integer
     * @param fallback to use
     * @return result
     */
    public static Integer toIntegerOr(Object value, Integer fallback) {
        return parseIntegerOr((value == null) ? null : value.toString(), fallback);
    }

       /**
        * Returns a fully-qualified enum name
        *
        * @param enumValue the enum value used to get the name of the type as well as the name of the enum value
        * @return qualified enum name
        */

       public static String getQualifiedEnumName(Enum enumValue) {
           Class enumType = enumValue.getClass();
           return getQualifiedName(enumType, enumValue.name());
       }

  /**
     * Builds title text with normal title size and smalled text.
     * @param sTitle Title.
     * @param sText Small text.
     * @param fRelSize  Scale proportion for small text.
     * @return String with title and small text.
     */
    public static SpannableStringBuilder buildTitledText(String sTitle, String sText, float fRelSize) {
        // The span covers only sText, starting after the title and the newline; for example title
        // "Ab" and text "xyz" span offsets 3 to 6.
        final int fontHeader = sTitle.length() + 1;
        final int fontSmall  = sText.length() + fontHeader;
        SpannableStringBuilder msg = new SpannableStringBuilder();
        msg.append(sTitle);
        msg.append("\n");
        msg.append(sText);
        msg.setSpan(new RelativeSizeSpan(fRelSize), fontHeader, fontSmall, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return msg;
    }

}
