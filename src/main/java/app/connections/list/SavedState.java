package app.connections.list;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.AppUtils;
import app.log.Logger;
import app.login.json.ConnectionPhase;

/**
 * Parcelable state of the connection view, saved into and restored from a Bundle.
 */
public class SavedState implements Parcelable {
	
	/**
	 * SavedState logs under the connection manager's tag.
	 */
	public final static Logger log = ConnectionManager.log;
	
	/**
	 * Values are written through AppUtils.writeEnum and readEnum. Reordering or renaming constants
	 * may change how earlier saved states are read back.
	 */
	public static enum SessionState { 
		NOT_INIT,
		NOT_AVAILABLE,
		CLOSED, 
		PREPARE_CONNECTION, 
		STARTING, STARTED,
		DATA_SENT, DATA_RECEIVED,
		CLOSING,
		ERROR };
    
	
	/** The current session state. */
	public SessionState sessionState = SessionState.NOT_INIT;
	
	/** Store-wide connection phase for GUI updates. */
	public ConnectionPhase connectionPhase = ConnectionPhase.NOT_INIT;
	
	/** Store-wide 'currently connected to'. */
	public String selectedAddInId = null;
	
	/** Store-wide 'disconnect process running' */
	public boolean pending = false;
	
	public String selectedAddInName = null;
	
	// internal use
	public AddInRegistry registry;

    public boolean visible = true;
    public String statusText = "";
	
	/**
	 * Instantiates a new saved state.
	 */
	public SavedState() {

		super();
		// Every constructor binds the registry, so ConnectionManager must exist before any
		// SavedState is created or unparcelled.
		bindRegistry();
	}

	/**
	 * Creates a new saved state from a bundle (Android Bundle mechanism
	 * with created Parcelable data)
	 *
	 * @param savedInstanceState the saved instance state
	 * @return the saved state
	 */
	public static SavedState restoreState(Bundle savedInstanceState) {
		
		// The key must match saveState. A bundle without it yields null, and no registry is bound.
		SavedState restored = (SavedState) savedInstanceState.getParcelable("FIELD_STATE");
		if (restored != null) // bundle state field may be removed...
			restored.bindRegistry();
		return restored;
	}

	/**
	 * Saves the current state to a bundle (Android Bundle mechanism
	 * with created Parcelable data)
	 * 
	 * @param outState the saved instance state
	 */
	public void saveState(Bundle outState) {
		outState.putParcelable("FIELD_STATE", this);
	}
	
	/**
	 * Bind this SavedState instance with the ConnectionManager based
	 * add-in registry. Must be done after creation or deserialization.
	 */
	public final void bindRegistry() {
		registry = ConnectionManager.getInstance().registry;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		
		// No file descriptors are written, so the value is 0.
		return 0;
	}

	/**
	 * The Constant CREATOR.
	 */
	public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

		@Override
		public SavedState createFromParcel(Parcel serializedState) {

			SavedState state = new SavedState(serializedState);

			return state;
		}

		/**
		 * Creates a new array of saved states.
		 * 
		 * @param size
		 *            the array size
		 * @return the new array
		 * @see android.os.Parcelable.Creator#newArray(int)
		 */
		@Override
		public SavedState[] newArray(int size) {

			return new SavedState[size];
		}
	};

	/*
	 * (non-Javadoc)
	 * @see
	 * android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel targetSavedState, int flags) {
		
		// The read order in SavedState(Parcel) must match this write order exactly, field by field
		// and type by type.
		AppUtils.writeEnum(targetSavedState, this.sessionState);
		AppUtils.writeEnum(targetSavedState, this.connectionPhase);
		targetSavedState.writeString(this.selectedAddInId);
		// The boolean is written as a byte here but as an int for visible below. The reader must
		// use the same widths.
		targetSavedState.writeByte((byte) (this.pending  ? 1: 0));
		targetSavedState.writeString(this.selectedAddInName);
		targetSavedState.writeInt(this.visible ? 1: 0);
		targetSavedState.writeString(this.statusText);
		
		// the add-in registry is not written; it is bound again after reading
	}

	/**
	 * Instantiates a new saved state.
	 * 
	 * @param serializedSavedState
	 *            the serialized saved state
	 */
	public SavedState(Parcel serializedSavedState) {
		
		// The fields are read in the order writeToParcel wrote them.
		this.sessionState = AppUtils.readEnum(serializedSavedState, SessionState.class);
		this.connectionPhase = AppUtils.readEnum(serializedSavedState, ConnectionPhase.class);
		this.selectedAddInId = serializedSavedState.readString();
		this.pending = serializedSavedState.readByte() != 0;
		this.selectedAddInName = serializedSavedState.readString();
		this.visible = serializedSavedState.readInt() == 0 ? false : true;
		this.statusText = serializedSavedState.readString();
		
		// The registry is not parcelled; it is taken again from the live ConnectionManager.
		bindRegistry();
	}

}
