/*
 * Shows a list of DataRecord history entries as RecyclerView rows. onCreateViewHolder inflates a
 * row and the holder looks up its optional views once. onBindViewHolder then fills them from the
 * record at that position: a status icon and text colour chosen by delivery status and display
 * mode, the summary, three formatted timestamps and the response text. Each record's row id serves
 * as the stable item id. A shared SelectionHelper is copied into every bound holder so that row
 * clicks can check rows in the hosting HistoryFragment.
 */
package app.history.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConfig;
import app.core.main.config.AppUtils;
import app.history.store.DataRecord;

import com.milerio.android.bluescanner.full.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The public fields below are set by the host after construction; binding reads them on every
 * call.
 */
public class HistoryAdapter extends RecyclerView.Adapter< HistoryAdapter.HistoryViewHolder> {

    //================================================================================
    // Inner Classes
    //================================================================================

    public class HistoryViewHolder extends SelectionHelper.SelectableViewHolder {

		//================================================================================
		// Properties
		//================================================================================

		// adapter
		public RecyclerView.Adapter<?> adapter;

		// data
		public DataRecord item;

		// views
		public TextView  dataText;
		/**
		 * Each view field is null when the inflated layout lacks that id, so binding checks each
		 * one before writing to it.
		 */
		public ImageView statusIcon;
		public TextView  scanTimeText;
		public TextView  sendTimeText;
		public TextView  receiveTimeText;
		public TextView  statusMessageText;

		//================================================================================
		// Constructors
		//================================================================================

		/** Starts a new holder for a view that represents the history entry. */
		public HistoryViewHolder(HistoryAdapter adapter, View v) {
			// The holder keeps its own adapter reference and starts with no record until the first
			// bind.
			super(v);

			// adapter
			this.adapter = adapter;

			// data
			this.item = null;

			// views
			statusIcon         = (ImageView)v.findViewById(R.id.fragment_history_view__list_item_ivStatus);
			// findViewById returns null for ids missing from the row layout; the bind code relies
			// on that to skip absent fields.
			dataText           = (TextView)v.findViewById(R.id.fragment_history_view__list_item_tvData);
			scanTimeText       = (TextView)v.findViewById(R.id.fragment_history_view__list_item_tvTimeScan);
			sendTimeText       = (TextView)v.findViewById(R.id.fragment_history_view__list_item_tvTimeSend);
			receiveTimeText    = (TextView)v.findViewById(R.id.fragment_history_view__list_item_tvTimeReceive);
			statusMessageText  = (TextView)v.findViewById(R.id.fragment_history_view__list_item_tvStatusMessage);
		}

		//================================================================================
		// Static Methods
		//================================================================================

		/** Returns the scan time TextView. */
		public static TextView getScanTimeView(HistoryViewHolder holder) { return holder.scanTimeText; }

		/** Returns the send time TextView. */
		public static TextView getSendTimeView(HistoryViewHolder holder) { return holder.sendTimeText; }

		/** Returns the receive time TextView. */
		public static TextView getReceiveTimeView(HistoryViewHolder holder) { return holder.receiveTimeText; }

		/** Returns the status message TextView. */
		public static TextView getStatusMessageView(HistoryViewHolder holder) {
			// These static accessors are the way onBindViewHolder reaches the optional time and
			// message views.
			return holder.statusMessageText;
		}

		//================================================================================
		// Public Methods
		//================================================================================

		@Override
		public void onItemClick(View view) {

			// Click handling runs in two stages: the selection update for the hosting fragment,
			// then the forwarded click.
			if (actionListener != null) {
				// The position is read at click time, so it reflects the row's current place
				// rather than the one it had when bound.
				final int  POSITION    = getAdapterPosition();
				getItemId();
				// the action listener is the hosting history fragment; selection is ignored while it is busy
				final HistoryFragment FRAGMENT = (HistoryFragment) actionListener;
				// The cast requires the action listener to be a HistoryFragment. The row is
				// checked only while its history controller reports no error.
				if (!FRAGMENT.listener.getHistoryController().isError()) {
					FRAGMENT.selectionManager.setChecked(POSITION, true, true);
				}
			}
			// The click is passed on even when the selection stage was skipped.
			if (clickListener != null) {
				clickListener.onClick(view);
			}
		}
	}

    //================================================================================
    // Interfaces
    //================================================================================

    /** An event listener interface for selecting history items. */
    public interface ActionListener {
    }

    /** An action listener interface for hosting views. */
    public interface Navigator {
        /**
         * Receives both the row position and the stable row id supplied by getItemId.
         */
        void onNavigateItem(int position, long id);
    }
    //================================================================================
    // Constants
    //================================================================================

    // others
    private static final int   ICON_STATUS_PENDING = R.drawable.ic_schedule_white_24dp;
    /**
     * Pending and done share an icon and colour pair in every mode. The confirmed pair is used
     * only for wireless responses and is set inline in the bind code.
     */
    private static final int   TEXT_PENDING        = R.color.history_text_pending;
    private static final int   ICON_STATUS_DONE    = R.drawable.ic_done_white_24dp;
    private static final int   TEXT_DONE           = R.color.history_text_done;

    //================================================================================
    // Fields
    //================================================================================

    // data
    public Context               context;
    /**
     * Decides whether a RESPONSE status gets its own confirmed look (WIRELESS) or shares the done
     * look (every other mode).
     */
    public AppConfig.AppMode displayMode;
    /**
     * Positions used by binding and getItemId index straight into this list.
     */
    public List<DataRecord> items;

    // actions
    public ActionListener  actionListener;
    /**
     * clickListener doubles as the selector assigned to every holder at bind time.
     */
    public Navigator       navigator;
    public SelectionHelper clickListener;

    //================================================================================
    // Constructors
    //================================================================================

    /** Starts a new list adapter. */
    public HistoryAdapter(Context context, AppConfig.AppMode displayMode) {

        this.context     = context;
        this.displayMode = displayMode;
        // Stable ids have to be enabled before the adapter is attached to a RecyclerView. They
        // pair with getItemId returning row ids, so rows keep their identity across data changes.
        setHasStableIds(true);

        // The list starts empty, so the first layout shows no rows until records are added.
        this.items = new LinkedList<>();
        {
            notifyDataSetChanged();
        }
    }

    //================================================================================
    // Static Methods
    //================================================================================

    /** Returns the navigation interface. */
    public static Navigator getNavigator(HistoryAdapter adapter) { return adapter.navigator; }

    /** Returns a user-friendly representation of the specified timestamp. */
    public static String formatTime(long time) {

        // When AppUtils.isPositive accepts the value, the epoch milliseconds are formatted as
        // year-month-day hour:minute:second.milliseconds in the default time zone. Locale.US keeps
        // the digits ASCII and %tL pads milliseconds to three digits. Any other value shows "---".
        return (AppUtils.isPositive(time)) ?
               String.format(Locale.US, "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL", time) :
               "---";
    }

    //================================================================================
    // Public Methods
    //================================================================================

    /** Returns the dataset item count. */
    @Override
    public int getItemCount() { return (items == null) ? 0 : items.size(); }

    /**
     * A position inside the list yields that record's row id; out of range or a null list yields
     * -1.
     */
    @Override
    public long getItemId(int position) {
        return ((items != null) && (position >= 0) && (position < items.size()))
            ? items.get(position).getRowId()
            : -1;
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {

        // data -----------------------------------------------------------------------------------
        {
            // The bound record is kept on the holder so that the holder refers to what it
            // currently shows.
            holder.item = items.get(position);
        }

        // icon/status, text colour
        if (holder.statusIcon != null) {
            // Icon and colour start at pending. In WIRELESS mode, TRANSMITTED switches to done and
            // RESPONSE to confirmed. In other modes both TRANSMITTED and RESPONSE switch to done.
            // PENDING, or any status not listed, keeps the pending defaults.
            final DataRecord.DeliveryStatus STATUS        = holder.item.getStatus();
            int       iconResource  = ICON_STATUS_PENDING;
            int       textResource  = TEXT_PENDING;
            switch (displayMode) {
                case WIRELESS:
                    switch (STATUS) {
                        case PENDING: {
                            break;
                        }
                        case TRANSMITTED: {
                            iconResource = ICON_STATUS_DONE;
                            textResource = TEXT_DONE;
                            break;
                        }
                        case RESPONSE: {
                            iconResource = R.drawable.ic_done_confirmed_white_24dp;
                            textResource = R.color.history_text_done_confirmed;
                            break;
                        }
                    }
                    break;
                default:
                    switch (STATUS) {
                        case PENDING: {
                            break;
                        }
                        case TRANSMITTED:
                        case RESPONSE: {
                            iconResource = ICON_STATUS_DONE;
                            textResource = TEXT_DONE;
                            break;
                        }
                    }
                    break;
            }
            // One colour tints both the status icon and the data text, so the two always agree for
            // a row.
            final int COLOR = context.getResources().getColor(textResource);
            // The drawable is loaded without a theme; the colour filter applied next sets its
            // visible colour.
            Drawable icon   = androidx.core.content.res.ResourcesCompat.getDrawable(context.getResources(), iconResource, null);
            {
                holder.statusIcon.setImageDrawable(icon);
                holder.statusIcon.setColorFilter(COLOR);
                // The data text is recoloured here as well, inside the status-icon check, so rows
                // without a status icon keep their layout colour.
                holder.dataText.setTextColor(COLOR);
            }
        }

        // data text
        if (holder.dataText != null) {
            final String DATA_TEXT = holder.item.getSummary();
            holder.dataText.setText(DATA_TEXT);
        }

        // time fields
        if (HistoryViewHolder.getScanTimeView(holder) != null) {
            HistoryViewHolder.getScanTimeView(holder).setText(formatTime(holder.item.getScanTime()));
        }
        if (HistoryViewHolder.getSendTimeView(holder) != null) {
            HistoryViewHolder.getSendTimeView(holder).setText(formatTime(holder.item.getSentTime()));
        }
        if (HistoryViewHolder.getReceiveTimeView(holder) != null) {
            HistoryViewHolder.getReceiveTimeView(holder).setText(formatTime(holder.item.getReceivedTime()));
        }

        // response
        if (HistoryViewHolder.getStatusMessageView(holder) != null) {
            String text = holder.item.getResponse();
            // A null or empty response shows the same "---" placeholder that formatTime uses for
            // missing times.
            if (TextUtils.isEmpty(text)) { text = "---"; }
            HistoryViewHolder.getStatusMessageView(holder).setText(text);
        }

        // item click listener
        if ((holder.selector = clickListener) != null) {
            holder.updateChecked(position);
        }
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final LayoutInflater INFLATER = LayoutInflater.from(parent.getContext());
        {
            // attachToRoot is false because RecyclerView adds the row itself; the parent is still
            // passed so the row's layout parameters resolve.
            final View v = INFLATER.inflate(R.layout.fragment_history_view__list_item, parent, false);
            {
                return new HistoryViewHolder(this, v);
            }
        }
    }
}
