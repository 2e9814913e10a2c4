package app.connections.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milerio.android.bluescanner.full.R;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class AddInListAdapter.
 */
public class AddInListAdapter extends BaseAdapter {

	/**
	 * This shares the ConnectionManager logger so list output appears under one tag.
	 */
	public final static Logger log = ConnectionManager.log;

    /**
     * Receives click events of the add-in list.
     */
    public interface OnAddInClickListener {
        void showDisconnectDialog(AddIn addIn);
    }

    /**
     * The Class ViewHolder.
     */
    public static class ViewHolder {
        public ImageView statusIcon;
        public TextView nameView;
        public TextView addInIdView;
        public ImageView deleteIcon;
    }

    /** The context. */
    public final Context context;

    /** The add ins. */
    public List<AddIn> addIns;

    /** The listener. */
    public OnAddInClickListener listener;

    /**
     * Instantiates a new add in list adapter.
     *
     * @param context the context
     * @param listener the listener
     */
    public AddInListAdapter(Context context, OnAddInClickListener listener) {
        super();
        this.context = context;
        // The list starts null; getCount and getItem treat null as an empty list.
        this.addIns = null;
        this.listener = listener;
    }

    /**
     * Replaces the known data with an empty list.
     */
    public void clear() {
        // clear known data
        this.addIns = new ArrayList<>();
    }

    public void setAddInList(List<AddIn> addIns) {
        this.addIns = addIns;
    }

    /**
     * Gets the count.
     *
     * @return the count
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // A null list gives 0 rows, so getView is never asked for an item in that case.
        return addIns == null ? 0 : addIns.size();
    }

    /**
     * Gets the item.
     *
     * @param position
     *            the position
     * @return the item
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {

        // A position outside the list throws from List.get.
        return addIns == null ? null : addIns.get(position);
    }

    /**
     * Gets the view at position.
     *
     * @param position the position
     * @param convertView the convert view
     * @param parent the parent
     * @return the view
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Views are inflated only when not recycled. The holder is stored in the tag so recycled
        // rows skip findViewById.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.fragment_connections__list_item, parent, false);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.statusIcon = (ImageView) rowView.findViewById(R.id.fragment_connections__list_item_ivStatus);
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.fragment_connections__list_item_tvName);
            viewHolder.addInIdView = (TextView) rowView.findViewById(R.id.fragment_connections__list_item_tvAddinId);
            viewHolder.deleteIcon = (ImageView) rowView.findViewById(R.id.fragment_connections__list_item_ivDelete);
            rowView.setTag(viewHolder);
        }

        // fill data
        AddIn addIn = (AddIn) this.getItem(position);
        ViewHolder holder = (ViewHolder) rowView.getTag();
        int statusColor;
        // Disconnected and Invalid fall back to the offline color.
        switch (addIn.state) {
            case Online:
                statusColor = R.color.addin_status_online;
                break;
            case Offline:
                statusColor = R.color.addin_status_offline;
                break;
            case Paused:
                statusColor = R.color.addin_status_paused;
                break;
            default:
                statusColor = R.color.addin_status_offline;
                break;
        }
        // This runs for every bound row, at warn level.
        log.warn("connection state: %s", addIn.state);
        holder.nameView.setText(addIn.name);
        holder.addInIdView.setText("ID: " + addIn.addInId);
        holder.statusIcon.setColorFilter(context.getResources().getColor(statusColor));
        // The delete icon is enabled only for Online, Paused and Offline. Disconnected and Invalid
        // rows cannot be deleted.
        boolean green = (addIn.state == AddIn.ConnectionState.Online || addIn.state == AddIn.ConnectionState.Paused
                || addIn.state == AddIn.ConnectionState.Offline);
        int colorId = green ? R.color.accent : R.color.accent_disabled;
        holder.deleteIcon.setColorFilter(context.getResources().getColor(colorId));
        holder.deleteIcon.setEnabled(green);

        // attach click handling to the row and its delete icon
        holder = (ViewHolder) rowView.getTag();
        // The listener is replaced on every bind so a recycled row never keeps the click target of
        // its old item.
        AddInClickListener onClickListener = new AddInClickListener(this, holder, addIn);
        holder.deleteIcon.setOnClickListener(onClickListener);
        rowView.setOnClickListener(onClickListener);

        return rowView;
    }

    /**
     * Gets the item id.
     *
     * @param position
     *            the position
     * @return the item id
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across list changes.
        return position;
    }
}
