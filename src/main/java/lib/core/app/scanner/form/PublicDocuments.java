/*
 * Builds the path of the app's own folder under the shared Documents directory, named by the
 * application's product folder name, and keeps one lazily created instance. The constructor only
 * computes the path and nothing here creates the folder on disk.
 */
package lib.core.app.scanner.form;

import android.content.Context;
import android.os.Environment;

import app.config.AppConfig;
import app.log.LogManager;
import app.log.Logger;
import com.milerio.android.TApplication;

import java.io.File;

/**
 * The app's folder in the public Documents directory, where the user finds the app's files.
 */
public class PublicDocuments {

  public static final Logger log = LogManager.getLogger("PublicDocuments");

  public static PublicDocuments instance = null;

  public final Context context;
  public final File directory;

  public PublicDocuments(TApplication application) {
    this.context = application;
    this.directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
        application.getProductFolderName());
  }

  /**
   * Built on first call from the application context that AppConfig's preferences hold. The cast
   * throws ClassCastException if that application is not a TApplication.
   */
  public static PublicDocuments getInstance() {
    if (instance == null) {
      instance = new PublicDocuments((TApplication) AppConfig.getInstance().preferences.context.getApplicationContext());
    }
    return instance;
  }
}
