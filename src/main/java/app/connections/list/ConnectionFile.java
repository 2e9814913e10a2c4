package app.connections.list;

import android.content.Context;

import app.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The Class ConnectionFile which contains the known connections persisted
 * as JSON in an internal file of the application. (see also
 * ConnectionManager)
 */
public class ConnectionFile {

	/**
	 * ConnectionFile shares the connection manager's logger.
	 */
	public static Logger LOG = ConnectionManager.log;

	public File file;

	/**
	 * Instantiates a new connection file.
	 *
	 * @param context            the context
	 */
	public ConnectionFile(Context context) {

		// The path is fixed under the app's private files directory, so every instance refers to
		// the same file.
		file = new File(context.getFilesDir(), "connectionList.json");
	}

	/**
	 * Ensures that all needed internal filesystem elements are available.
	 * Tries to create a new file if not present yet.
	 *
	 * @param context            the context (for filesystem access)
	 * @return the contained file instance object (never null)
	 */
	public static ConnectionFile ensureFile(Context context) {
		
		ConnectionFile connFile = new ConnectionFile(context);
		
		try {
			// createNewFile returns false if the file already exists, so repeated calls keep the
			// content. An IOException only prints the stack trace, and the object is returned
			// anyway.
			if (connFile.file.createNewFile()) {
				LOG.warn("Connection file '%s' created.", connFile.file.getName());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return connFile;
	}

	/**
	 * Reads all contents from the file.
	 * @return the string
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public final String readAll() throws IOException {

		StringBuilder text = new StringBuilder();
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line;

		// Lines are joined with no separator. JSON ignores that, but newlines inside values would
		// be lost.
		while ( (line = br.readLine()) != null ) {
		    text.append(line);
		}
		// The reader is not closed if readLine throws.
		br.close();
		// The whole file content is logged at warn level on every load.
		LOG.warn("File loaded:\n%s", text.toString());
		return text.toString();
	}
}
