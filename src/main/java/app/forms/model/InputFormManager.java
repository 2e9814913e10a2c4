package app.forms.model;

import android.content.Context;
import android.text.TextUtils;

import app.core.main.config.AppUtils;
import app.forms.model.AssetForm.PresetType;
import app.forms.model.Form.FormType;
import app.forms.model.FormException.FormErrorCode;

import app.log.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Central management of input forms accessible as a singleton.
 * 
 * <ul>
 * <li>Maintain {@code CustomFormList}, a list of the user's custom input forms, which have been saved in
 * .sto-files in the app's standard forms folder.</li>
 * <li>Maintain a similar {@code UploadedFormList}, which contains the forms stored as .html-files in the same
 * folder.</li>
 * <li>Load preset forms from local assets.</li>
 * <li>Load a new {@code Form} from a local file.</li>
 * </ul>
 *
 */
public class InputFormManager  {
  
    /** Logger shared with {@code Form}. */
    public static final Logger logger = Form.logger;
    /**
     * Singleton instance returned by {@link #getInstance()}.
     */
    public static InputFormManager instance = null;
    /** Filter used to retrieve only those files in the app's standard forms folder which end with ".sto". */
    public static final FileFilter stoFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return !file.isDirectory() && file.getName().toLowerCase(Locale.US).endsWith(".sto");
        }
    };
    /** Filter used to only retrieve files ending with ".html" */
    public static final FileFilter htmlFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return !file.isDirectory() && file.getName().toLowerCase(Locale.US).endsWith(".html");
        }
    };

    /** Context to use for opening forms from different locations and sources. */
    public Context context;
    /** Local folder used to save and read input forms. */
    public File formsDir;
    /** Folder where {@code HtmlForm}s are published. */
    public File publishDir;

    /**
     * Creates a new instance.
     * 
     * @param context
     *            Context to use; its application context is kept.
     * @param formsDir
     *            Local folder used to save and read input forms.
     * @param publishDir
     *            Folder where {@code HtmlForm}s are published.
     */
    public InputFormManager(Context context, File formsDir, File publishDir) {
        // Only the application context is kept, so this long-lived singleton does not hold on to
        // an Activity.
        this.context = context != null ? context.getApplicationContext() : context;
        this.formsDir = formsDir;
        this.publishDir = publishDir;
    }

    /**
     * Returns the singleton instance after it has been set.
     * 
     * @return The singleton instance. Never <code>null</code>.
     * @throws NullPointerException
     *             if no instance has been set yet.
     */
    public static InputFormManager getInstance() {
        if (instance == null) {
            throw new NullPointerException("Internal Error: InputFormManager instance must be created before use!");
        }
        return instance;
    }

    /**
     * Loads a form based on the given type.
     * 
     * @param formType
     *            Type of form to create - used to determine how the form data or HTML source are to be retrieved.
     * @param source
     *            File name to open in the forms folder (if type is {@link Form.FormType#USER_FORM_HTML} or
     *            {@link Form.FormType#USER_FORM_JSON}), or name of a preset type (if type is
     *            {@link Form.FormType#BUILTIN_FORM_HTML}).
     * @return A new {@code Form} instance for UI display, or <code>null</code> if creation failed or is not possible.
     * @throws FormException
     *             if an error occurs.
     */
    public Form loadForm(FormType formType, String source) throws FormException {
        switch (formType) {
            case STANDARD:
                PresetType presetType = PresetType.NONE;
                // Map the source to a preset type
                if (source != null) {
                    try {
                        // valueOf is case-sensitive and must match the enum constant name exactly;
                        // anything else falls back to PresetType.NONE.
                        presetType = PresetType.valueOf(source);
                    } catch (IllegalArgumentException e) {
                        // Unknown preset type: not a problem - just use preset for empty type
                    }
                }
                return AssetForm.loadPreset(context, getBuiltInFormDir(presetType));
            case JSON:
                File jsonFile = null;
                if (source != null) {
                    // Touching the singleton here makes a file load fail fast with
                    // NullPointerException when no instance was set, even though this object's own
                    // formsDir is used.
                    getInstance(); // throws if the singleton has not been set
                    jsonFile = new File(formsDir, source);
                }
                // A null source passes a null file on to the loader, which decides how to handle
                // it.
                return JsonForm.loadFromFile(jsonFile);
            case HTML:
                File htmlFile = null;
                if (source != null) {
                    getInstance(); // throws if the singleton has not been set
                    htmlFile = new File(formsDir, source);
                }
                return HtmlForm.loadFromFile(htmlFile);
            default:
                return null;
        }
    }

    /**
     * Returns a list of the different default forms shipped with the app.
     * 
     * @return List of default forms. Never <code>null</code>.
     */
    public DefaultFormList getDefaultForms() {
        return new DefaultFormList();
    }

    /**
     * Loads the default built-in form.
     * 
     * @return The default form if successful, otherwise <code>null</code>.
     */
    public Form loadBuiltInForm() {
        Form form;
        try {
            form = AssetForm.loadPreset(context, null);
        } catch (FormException e) {
            form = null;
        }
        return form;
    }

    /**
     * Publishes an existing form as an .html-file in the publish folder.
     * 
     * @param form
     *            Existing form to publish. May be <code>null</code>.
     * @return The result of publishing the form, or <code>null</code> if there is no form or it has no file.
     */
    public String publishForm(Form form) {
        File formfile = form != null ? form.getFile() : null;
        if (formfile != null) {
            // The published file keeps the form file's base name with ".html"; for example
            // "orders.sto" is published as "orders.html" in publishDir.
            String formFileName = AppUtils.getFileBaseName(formfile.getName()) + ".html";
            File publishFile = null;
            if (formFileName != null) {
                getInstance(); // throws if the singleton has not been set
                publishFile = new File(publishDir, formFileName);
            }
            return form.publish(context, publishFile);
        }
        return null;
    }

    /**
     * Creates a new instance of {@code CustomFormList} and loads the files currently stored in the app's forms
     * folder.
     * 
     * @return a {@code CustomFormList} instance that the caller may use.
     */
    public CustomFormList newCustomFormList() {
        CustomFormList customForms = new CustomFormList();
        customForms.reload();
        return customForms;
    }

    /**
     * Returns the asset location of the HTML file of the given preset.
     * 
     * @param presetType
     *            Type of form for which the location should be returned.
     * @return Location of the preset's HTML file. <code>null</code> if the preset has no HTML file.
     */
    public final File getBuiltInFormDir(PresetType presetType) {
        String builtInForm = presetType.getHtmlFileName();
        if (builtInForm != null) {
            String folder = app.common.AppUtils.findLocalizedAssetPath(context, "webform_external/forms", builtInForm);
            // The folder string is concatenated directly with the file name, so the found asset
            // path is expected to end with a separator.
            return new File(folder + builtInForm);
        }
        return null;
    }

    /** List of the built-in preset forms. */
    public class DefaultFormList {
        /** Loaded preset forms. */
        public List<AssetForm> forms = new ArrayList<AssetForm>();

        /** Creates a new instance and automatically loads the default forms. */
        public DefaultFormList() {
            for (PresetType preset : PresetType.values()) {
                // Test presets are skipped
                boolean isTestForm = preset.ordinal() >= PresetType.form_test.ordinal();
                if (!isTestForm) {
                    try {
                        // A preset that fails to load is left out, so the list may hold fewer
                        // entries than there are non-test presets.
                        forms.add(AssetForm.loadPreset(context, getBuiltInFormDir(preset)));
                    } catch (FormException e) {
                        // Ignore the exception and continue (possibly with next preset).
                    }
                }
            }
        }
    };

    /** List of the user forms stored as .sto-files in the forms folder. */
    public class CustomFormList {

        /** List of loaded forms. */
        public List<JsonForm> forms;

        /** Orders forms by creation date, forms without a date first. */
        public final Comparator<JsonForm> dateComparator = new Comparator<JsonForm>() {
            @Override
            public int compare(JsonForm form1, JsonForm form2) {
                Date date1 = form1.getCreationDate(), date2 = form2.getCreationDate();
                // Identical references, including both null, compare equal; forms without a date
                // sort first and the rest ascend by date.
                return date1 == date2 ? 0 : date1 == null ? -1 : date2 == null ? 1 : date1.compareTo(
                    form2.getCreationDate());
            }
        };

        /**
         * Creates a new, initially empty instance.
         * 
         * @see #reload()
         */
        public CustomFormList() {
            forms = new ArrayList<JsonForm>();
        }

        /** Reloads the forms from the .sto-files in the forms folder. */
        public void reload() {
            // Logged at error level, so this trace shows even with restricted logging.
            logger.error("CustomForms.reload()");

            // The list is cleared first, so a missing folder or failed listing leaves it empty
            // rather than stale.
            forms.clear();
            if (formsDir.exists()) {
                File[] files = formsDir.listFiles(stoFileFilter);
                if (files != null) {
                    for (File file : files) {
                        try {
                            JsonForm form = JsonForm.loadFromFile(file);
                            if (form != null) {
                                forms.add(form);
                            }
                        } catch (FormException e) {
                            // Ignore invalid form
                        }
                    }
                }
            }
            // Sorting happens after all files are read, because listFiles returns files in no
            // guaranteed order.
            Collections.sort(forms, dateComparator);
        }

        /**
         * Add the form to the file system and the forms list.
         * 
         * @param form
         *            Form to be added and saved in the file system.
         * @return The result of adding the form to the list.
         * @throws FormException
         *             if the form could not be saved.
         */
        public boolean addForm(JsonForm form) throws FormException {
            logger.error("CustomForms.add(): " + form.getTitle());

            // Keep the form's file only if it is a valid, not yet existing .sto-file in the forms folder
            boolean fileIsValid = false;
            File formfile = form.getFile();
            if (formfile != null) {
                // The parent must match formsDir's path string exactly; an equivalent but
                // differently written path counts as invalid.
                boolean parentDirValid = formsDir.getPath().equals(formfile.getParent());
                boolean fileNameValid = false;
                if (!TextUtils.isEmpty(formfile.getName())) {
                    String filename = formfile.getName();
                    // Removes characters not allowed in file names on common file systems; the
                    // name is valid only if nothing was removed.
                    String cleanedFilename = filename.replaceAll("[\\\\/:*?\"<>|]", "");
                    fileNameValid = filename.equals(cleanedFilename);
                }
                String[] splitfilename = AppUtils.splitFileName(formfile.getName());
                // The extension check ignores case, matching stoFileFilter, which lower-cases
                // names before comparing.
                fileIsValid = parentDirValid && fileNameValid && ".sto".equalsIgnoreCase(splitfilename[1]);
            }
            // A fresh path is generated whenever the current one is invalid or already exists, so
            // adding never overwrites an existing file.
            if (!fileIsValid || formfile.exists()) {
                formfile = Form.generateNewFilePath(formsDir.toString(), form);
            }
            // A failed mkdirs is only logged; the following save then reports the failure as
            // IO_WRITE_FAILED.
            if (!formsDir.exists() && !formsDir.mkdirs()) {
                logger.trace("Couldn't make dir " + formsDir);
            }
            try {
                form.saveAs(context, formfile);
            } catch (IOException e) {
                throw new FormException(FormErrorCode.IO_WRITE_FAILED, formfile, e);
            }
            // The form joins the list only after it was saved; a failed save throws and leaves the
            // list unchanged.
            return forms.add(form);
        }

        /**
         * Removes the form with the specific index from the internal list.
         * <p>
         * The corresponding file associated with the form will also be deleted.
         * 
         * @param index
         *            Index of the form to delete.
         * @return <code>true</code> if it still existed and has been successfully deleted, otherwise <code>false</code>.
         */
        public boolean removeForm(int index) {
            if (index >= 0 && index < forms.size()) {
                JsonForm form = forms.get(index);
                logger.error("CustomForms.remove(): " + form.getTitle());

                // Delete the file of the given index
                if (form.deleteFile(context)) {
                    forms.remove(index);
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the number of currently loaded forms.
         * 
         * @return Number of forms.
         */
        public int getCount() {
            return forms.size();
        }

    }

    /** List of the uploaded forms stored as .html-files in the forms folder. */
    public class UploadedFormList {

        /** List of loaded forms. */
        public List<HtmlForm> forms;

        /** Orders forms by the modification time of their files, forms without a file first. */
        public final Comparator<HtmlForm> fileTimeComparator = new Comparator<HtmlForm>() {
            @Override
            public int compare(HtmlForm form1, HtmlForm form2) {
                File file1 = form1.getFile(), file2 = form2.getFile();
                // Identical references, including both null, compare equal; forms without a file
                // sort first, then oldest modification time first.
                return file1 == file2 ? 0 : file1 == null ? -1 : file2 == null ? 1 : file1.lastModified() < file2
                    .lastModified() ? -1 : file1.lastModified() > file2.lastModified() ? 1 : 0;
            }
        };

        /**
         * Creates a new, initially empty instance.
         * 
         * @see #reload()
         */
        public UploadedFormList() {
            forms = new ArrayList<HtmlForm>();
        }

        /** Reloads the forms from the .html-files in the forms folder. */
        public void reload() {
            logger.error("UploadedForms.reload()");

            forms.clear();
            if (formsDir.exists()) {
                File[] files = formsDir.listFiles(htmlFileFilter);
                if (files != null) {
                    for (File file : files) {
                        try {
                            HtmlForm form = HtmlForm.loadFromFile(file);
                            // Unlike the .sto list, the loaded form is added without a null check.
                            forms.add(form);
                        } catch (FormException e) {
                            // Ignore invalid forms
                        }
                    }
                }
            }
            Collections.sort(forms, fileTimeComparator);
        }

        /**
         * Add the uploaded form to the forms list.
         * <p>
         * Note: No file is written.
         * 
         * @param form
         *            Form to be added to the list.
         * @return <code>true</code> if it was not yet in the list and has been added, otherwise <code>false</code>.
         */
        public boolean addExisting(HtmlForm form) {
            logger.error("UploadedForms.addExisting(): " + form.getTitle());
            // Duplicates are detected with contains, which uses HtmlForm's equals.
            if (!forms.contains(form)) {
                return forms.add(form);
            }
            return false;
        }

        /**
         * Removes the uploaded form with the specific index from the internal list.
         * <p>
         * The corresponding file associated with the form will also be deleted.
         * 
         * @param index
         *            Index of the form to delete.
         * @return <code>true</code> if it still existed and has been successfully deleted, otherwise <code>false</code>
         *         .
         */
        public boolean removeForm(int index) {
            if (index >= 0 && index < forms.size()) {
                Form form = forms.get(index);
                logger.error("UploadedForms.remove(): " + form.getTitle());

                // Delete the file of the given index
                if (form.deleteFile(context)) {
                    forms.remove(index);
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the number of currently loaded forms.
         * 
         * @return Number of forms.
         */
        public int getCount() {
            return forms.size();
        }
    };
}
