/*
 * List row for one form in the forms list, reporting view type 0. createView inflates the row
 * layout and stores a FormViewHolder as its tag. bindView reads that tag back and fills in the
 * number, the content-type icons, the title and the edit-icon visibility from the form. Every
 * holder lookup and every widget is null-checked, so a layout lacking one of these views still
 * binds.
 */
package app.inputform.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.forms.model.ContentType;
import app.forms.model.Form;

import com.milerio.android.bluescanner.full.R;

import java.util.List;

public class FormItem implements ListItem
{
    public Form form;
    /**
     * Number shown in the row, counted from 1 within its section; FormListAdapter rewrites it
     * after removals.
     */
    public int number;
    
    public FormItem(Form form, int number)
    {
    	super();
    	
        this.form = form;
        this.number = number;
    }

    @Override
    public int getViewType()
    {
        // 0 marks form rows; FormListAdapter relies on this to allow clicks, long clicks and the
        // edit action.
        return 0;
    }

    public class FormViewHolder 
    {
        public TextView indexView;
        public LinearLayout iconsLayout;
        public TextView descriptionView;
        public ImageView editView;

        public FormViewHolder(View view)
        {
        	super();
        	
            if (view != null)
            {
		        this.indexView = view.findViewById(R.id.activity_inputforms__list_item_tvIndex);
		        this.iconsLayout = view.findViewById(R.id.activity_inputforms__list_item_llIcons);
		        this.descriptionView = view.findViewById(R.id.activity_inputforms__list_item_tvDescription);
		        this.editView = view.findViewById(R.id.activity_inputforms__list_item_ivEdit);
            }
        }
    }

    @Override
    public View createView(Context context, int position, ViewGroup parent)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_inputforms__list_item_form, parent, false);
        // The holder is kept as the view's tag, so bindView can reach the child views without
        // looking them up again.
        view.setTag(new FormViewHolder(view));

        return view;
    }

    @Override
    public void refreshView(Context context, int position, View view)
    {

    }

	@Override
    public void bindView(Context context, View view)
    {
		FormViewHolder holder = (FormViewHolder) view.getTag();
		if (holder != null)
		{
	        int number = this.number;
	        Form form = this.form;
	          
	        TextView indexView = holder.indexView;
	        if (indexView != null)
	        {
	            // Two digits with a leading zero: 3 shows as 03 and 12 as 12.
	            indexView.setText(String.format("%02d", number));
	        }
	
	        LinearLayout iconsLayout = holder.iconsLayout;
	        if (iconsLayout != null)
	        {
	            // The view may be reused from another form, so old icons are cleared before this
	            // form's icons are added.
	            iconsLayout.removeAllViews();

	            List<ContentType> contentTypes = form.getContentTypes();
            
	            // Dimensions are read in pixels as floats and truncated to int.
	            final int ICON_SIZE = (int) context.getResources().getDimension(R.dimen.inputform_list_item__icon_size);
	            final int ICON_SPACING = (int) context.getResources().getDimension(R.dimen.inputform_list_item__icon_spacing);
	            for (ContentType type : contentTypes)
	            {
	                ImageView imageView = new ImageView(context);
	                imageView.setImageResource(type.getImageResource());
	                imageView.setContentDescription(type.getLocalizedName(context));
	                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ICON_SIZE, ICON_SIZE);
	                // Spacing is applied only to the right of each icon.
	                layoutParams.setMargins(0, 0, ICON_SPACING, 0);
	                imageView.setLayoutParams(layoutParams);
	                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	                holder.iconsLayout.addView(imageView);
	            }
	        }
	
	        TextView descriptionView = holder.descriptionView;
	        if (descriptionView != null)
	        {
	            descriptionView.setText(form.getTitle());
	        }
	
	        ImageView editView = holder.editView;
	        if (editView != null)
	        {
	            // For non-editable forms the edit icon is taken out of the layout, not just
	            // hidden.
	            editView.setVisibility(form.isEditable() ? View.VISIBLE : View.GONE);
	        }
		}
    }
}
