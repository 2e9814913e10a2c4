/*
 * Section header row of the forms list, reporting view type 2. createView inflates the header
 * layout with a HeaderViewHolder as its tag, and bindView writes the title into it.
 */
package app.inputform.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerio.android.bluescanner.full.R;

public class HeaderItem implements ListItem
{
    public String title;

    public HeaderItem(String title)
    {
    	super();
    	
        this.title = title;
    }

    @Override
    public int getViewType()
    {
        // 2 marks header rows, which FormListAdapter treats as not clickable.
        return 2;
    }

    public class HeaderViewHolder
    {
        public TextView titleView;

        public HeaderViewHolder(View view)
        {
        	super();
        	
            if (view != null)
            {
                this.titleView = view.findViewById(R.id.activity_inputforms__list_item_tvTitle);
            }
        }
    }

    @Override
    public View createView(Context context, int position, ViewGroup parent)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_inputforms__list_item_header, parent, false);
        // The tag holds the holder that bindView reads back.
        view.setTag(new HeaderViewHolder(view));

        return view;
    }

    @Override
    public void refreshView(Context context, int position, View view)
    {

    }

    @Override
    public void bindView(Context context, View view)
    {
		// A view without a holder tag is left unchanged.
		HeaderViewHolder holder = (HeaderViewHolder) view.getTag();
		if (holder != null)
		{
			String title = this.title;
	
			TextView titleView = holder.titleView;
			if (titleView != null)
			{
			    titleView.setText(title);
			}
		}
    }
}
