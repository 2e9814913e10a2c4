/*
 * Spinner adapter that shows one row per ServerOption, using each option's title as the row text.
 * The caller assigns the shared ServerOptionList after construction, and until then the adapter
 * reports zero items and null items. Rows reuse recycled views through a ViewHolder kept in each
 * view's tag, so the title TextView is looked up only once per inflated row.
 */
package app.host.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milerio.android.bluescanner.full.R;

/**
 * List adapters that displays available server options.
 *
 */
public class ServerOptionAdapter extends BaseAdapter
{
    // TYPES

    /**
     * UI component holder class.
     */
    public static class ViewHolder
    {
        public TextView title;
    }

    // FIELDS

    /** Application context */
    public final Context         context;

    /** Available server options */
    public ServerOptionList options;

    // CONSTRUCTORS

    public ServerOptionAdapter(Context context)
    {
        this.context = context;
        options = null;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // The count reads the same list that getOption indexes, so every position below the count
        // maps to an option.
        return options == null
                ? 0
                : options.options.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return options == null
                ? null
                : options.getOption(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays tied to an option only while the list order is
        // unchanged.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled view already carries its ViewHolder in its tag, so inflation and lookup
        // happen only for new rows.
        if (view == null)
        {
            view = LayoutInflater.from(context).inflate(
                    R.layout.fragment_host_list_item, parent, false);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.fragment_host_list_item_tvHostTitle);
            view.setTag(viewHolder);
        }

        final ServerOption option = options != null
                                    ? options.getOption(position)
                                    : null;

        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Titles stay null until ServerOptionList.loadLabels has run, and a null title shows an
        // empty row.
        viewHolder.title.setText(option.title);

        return view;
    }
}
