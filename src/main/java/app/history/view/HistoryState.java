/*
 * Holds the history screen state shared by the list fragment and the detail screen: the
 * action-mode flag, the selected row ids, the record picked for details and an enabled flag that
 * doubles as the busy flag. It is Parcelable so it can travel in intents and bundles, and
 * writeToBundle and fromBundle also carry the SelectionHelper's saved state beside it. That saved
 * state is held only in memory until the fragment restores it after a load. The MessageHandler
 * methods return fixed answers or only read and write selectedItem and enabled.
 */
package app.history.view;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.AppUtils;
import app.config.AppConfig;
import c.d.a.f.editor.ScanStatus;
import app.scan.dialog.MessageHandler;
import app.history.store.DataRecord;
import app.log.Logger;

import com.milerio.android.bluescanner.historyview.HistoryViewActivity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class HistoryState implements MessageHandler, Parcelable {

    // ----------------------------------------------------------
    // Fields
    // ----------------------------------------------------------

    public static final String stateKey = AppUtils.getQualifiedName(HistoryState.class, "STATE");
    /**
     * Filled by fromBundle and consumed once by the fragment's onLoadFinished, which sets it back
     * to null.
     */
    public Parcelable savedSelectionState;
    public boolean actionMode;
    public Set<Long> selectedIds;
    public DataRecord selectedItem;
    /**
     * Set by the fragment on each load so writeToBundle can save the current checks; never
     * parceled.
     */
    public SelectionHelper selectionManager;
    public boolean enabled;

    static {
        Logger log = HistoryViewActivity.LOG;
    }

    // ----------------------------------------------------------
    // Lifecycle: creation
    // ----------------------------------------------------------

    public HistoryState() {
        AppConfig.getInstance();
        this.selectionManager = null;
        this.savedSelectionState = null;

        // Action/Selection State
        this.actionMode = false;
        // HashSet is Serializable, which the cast in writeToParcel depends on.
        this.selectedIds = new HashSet<Long>();
        this.selectedItem = null;

        // Other State
        this.enabled = true;

    }

    // ----------------------------------------------------------
    // Lifecycle: copy
    // ----------------------------------------------------------

    public static HistoryState fromBundle(Bundle args) {
        // The state is stored under FIELD_STATE and the helper's checks separately under
        // FIELD_MULTI_CHOICE, because the parcel form leaves the checks out; with no saved state
        // this returns null.
        HistoryState state = args.getParcelable("FIELD_STATE");
        if (state != null) {
            state.savedSelectionState = args.getParcelable("FIELD_MULTI_CHOICE");
        }
        return state;
    }

    public void writeToBundle(Bundle args) {

        args.putParcelable("FIELD_STATE", this);
        if (this.selectionManager != null) {
            // Written only when a selection manager is attached; otherwise fromBundle reads null
            // for it.
            args.putParcelable("FIELD_MULTI_CHOICE", this.selectionManager.saveState());
        }
    }

    // ----------------------------------------------------------
    // Lifecycle: parcelable
    // ----------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written as byte, serializable set, parcelable record, byte; the Parcel
        // constructor must read them in this same order.
        out.writeByte((byte) (actionMode ? 1 : 0));
        out.writeSerializable((Serializable) selectedIds);
        out.writeParcelable(this.selectedItem, flags);
        out.writeByte((byte) (enabled ? 1 : 0));
    }

    public static final Creator<HistoryState> CREATOR = new Creator<HistoryState>() {

        @Override
        public HistoryState createFromParcel(Parcel in) {
            return new HistoryState(in);
        }

        @Override
        public HistoryState[] newArray(int size) {
            return new HistoryState[size];
        }
    };

    private HistoryState(Parcel in) {
        // Calling this() first gives the fields that are not parceled, selectionManager and
        // savedSelectionState, their null defaults.
        this();
        this.actionMode = in.readByte() != 0;
        this.selectedIds = (Set<Long>) in.readSerializable();
        this.selectedItem = in.readParcelable(DataRecord.class.getClassLoader());
        this.enabled = in.readByte() != 0;
    }

    // ----------------------------------------------------------
    // Status
    // ----------------------------------------------------------

    public void clearSelectedIds() {
        // Replaces the set instead of emptying it, so code still holding the old set keeps its old
        // contents.
        this.selectedIds = new HashSet<>();
    }

    // ----------------------------------------------------------
    // ToString
    // ----------------------------------------------------------

    @Override
    public String toString() {
        String stateString = String.format(Locale.getDefault(), "m_bActionMode = %s\n", this.actionMode);
        stateString += String.format(Locale.getDefault(), "m_setIdsSelected = %s\n", this.selectedIds);
        return stateString;
    }

    // ----------------------------------------------------------
    // Message Handler
    // ----------------------------------------------------------

    @Override
    public void setMessageKind(MessageKind kind) {
    }

    /**
     * Reports a fixed response kind; together with the null message, the ready status, no error
     * and always connected, this state never reports a message or a failure.
     */
    @Override
    public MessageKind getMessageKind() {
        return MessageKind.RESPONSE_MESSAGE;
    }

    @Override
    public void setMessage(String message) {
    }

    @Override
    public String getMessage() {
        return null;
    }

    /**
     * The handler state is the record chosen for details, as set by the fragment's openDetails.
     */
    @Override
    public DataRecord getState() {
        return selectedItem;
    }

    @Override
    public ScanStatus getStatus() {
        return new ScanStatus(ScanStatus.ScanState.READY, ScanStatus.MessageCode.NONE);
    }

    @Override
    public void setError(boolean failure) {
    }

    @Override
    public boolean isBusy() {
        // Busy is reported from the enabled flag, which setBusy writes.
        return enabled;
    }

    @Override
    public void setBusy(boolean busy) {
        // enabled starts true in the constructor, so a fresh state reports busy until
        // setBusy(false) is called.
        enabled = busy;
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public void setConnected(boolean connected) {
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void setVisible(boolean visible) {
    }

}
