/*
 * Fills a list of billing rows, one per LicenseItem, in one of two layouts: a license row or a
 * store SKU row. getView inflates or reuses a row and caches its child views in a ViewHolder
 * stored as the view tag. It then passes the row to item_onCreateView_license or
 * item_onCreateView_sku according to the item type. Both fill methods read the holder from the
 * tag, so they depend on getView having set it first. Both also share setTextColors and mark owned
 * items by disabling the row.
 */
package billing.iab.ui;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.billing.LicenseInfo;
import app.billing.LicenseItem;
import app.billing.SkuItem;
import app.expiry.ExpiryChecker;

import com.milerio.android.bluescanner.full.R;

import java.text.DateFormat;
import java.util.Date;

public class IabListAdapter extends ArrayAdapter<LicenseItem> {

	/**
	 * Child views of one row, looked up once per inflated view so that reused rows skip
	 * findViewById.
	 */
	public static class ViewHolder {
		public TextView titleView;
		public TextView descriptionView;
		public ImageView iconView;
		public TextView priceView;
		public TextView typeView;
		public TextView purchasedView;
		public TextView linkView;
	}


	public IabListAdapter(Context context) {
		super(context, R.layout.commons_activity_iab_list_item);
	}

	/**
	 * Only the title, description, type and price views are recolored here; the purchased and link
	 * views get their colors separately in each fill method.
	 */
	public final void setTextColors(ViewHolder viewHolder, int fontColor) {
		viewHolder.titleView.setTextColor(fontColor);
		viewHolder.descriptionView.setTextColor(fontColor);
		viewHolder.typeView.setTextColor(fontColor);
		viewHolder.priceView.setTextColor(fontColor);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null convertView is a recycled row that already carries its ViewHolder tag, so
		// only new rows go through inflation and lookup.
		View view = convertView;
		// Assign a holder to the new View, to avoid expensive id searches
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.commons_activity_iab_list_item, parent, false);
			// Padding is given in raw pixels, not density-independent units.
			view.setPadding(10, 10, 10, 10);
			ViewHolder holder = new ViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.commons_billing_iabitem_txtTitle);
			holder.descriptionView = (TextView) view.findViewById(R.id.commons_billing_iabitem_txtDescription);
			holder.priceView = (TextView) view.findViewById(R.id.commons_billing_iabitem_txtPrice);
			holder.iconView = (ImageView) view.findViewById(R.id.commons_billing_iabitem_iconPrice);
			holder.typeView = (TextView) view.findViewById(R.id.commons_billing_iabitem_txtItemType);
			holder.purchasedView = (TextView) view.findViewById(R.id.commons_billing_iabitem_tvPurchased);
			holder.linkView = (TextView) view.findViewById(R.id.commons_billing_iabitem_tvLinkMilerio);
			// The link text is HTML set later, and it needs LinkMovementMethod for its anchors to
			// respond to taps.
			holder.linkView.setMovementMethod(LinkMovementMethod.getInstance());
			view.setTag(holder);
		}
		LicenseItem item = getItem(position);
		// A null item, or an item whose license or sku is null, returns the view unchanged, so a
		// recycled row keeps its previous contents.
		if (item != null) {
			switch (item.type) {
			case MOAS:
				if (item.license != null) {
					item_onCreateView_license(view, item.license);
				}
				break;

			case SKU:
				if (item.sku != null) {
					item_onCreateView_sku(view, item.sku);
				}

			default:
				break;
			}
		}

		return view;
	}

	/**
	 * Fills a row for a license. The title and description are fixed strings, and the price is
	 * cleared. The type text comes from license.source and the status text from license.status. A
	 * license counts as owned when its status is Valid or NearlyExpired.
	 */
	private void item_onCreateView_license(View view, LicenseInfo license) {
		Context context = getContext();
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.titleView.setText(context.getString(R.string.commons_billing_iab_moas_purchase_title));
		holder.descriptionView.setText(context.getString(R.string.commons_billing_iab_moas_purchase_description));
		holder.priceView.setText("");
		String type;
		switch (license.source) {
		case LicenseFile:
			type = context.getString(R.string.commons_billing_iab_moas_purchase_type_licensefile);
			break;

		case ActivationFile:
			type = context.getString(R.string.commons_billing_iab_moas_purchase_type_activationfile);
			break;

		case Manual:
			type = context.getString(R.string.commons_billing_iab_moas_purchase_type_manual);
			break;

		default:
			type = "---";
			break;
		}
		holder.typeView.setText(type);

		String purchased;

		// The date shown is 15 days before cacheTime; 1000*60*60*24*15 = 1,296,000,000 ms, which
		// still fits in an int.
		Date issueDate = new Date(license.cacheTime - 1000 * 60 * 60 * 24 * 15);
		String dateText = DateFormat.getDateInstance().format(issueDate);
		switch (license.status) {
		case NotInit:
			purchased = "--";
			break;
		case Validating:
			purchased = context.getString(R.string.commons_billing_iab_moas_purchase_state_validating);
			break;
		case CannotValidate:
			purchased = context.getString(R.string.commons_billing_iab_moas_purchase_state_cannotbechecked);
			break;
		case Invalid:
			purchased = context.getString(R.string.commons_billing_iab_moas_purchase_state_invalid);
			break;
		case NearlyExpired:
			// Rounds the remaining time up to whole days. For example, 36 hours left is l =
			// 129,600,000 ms: the division gives 1, the remainder is non-zero, so 2 days are
			// shown.
			long l = license.cacheTime - System.currentTimeMillis();
			long days = l / (1000 * 60 * 60 * 24);
			if ((l % (1000 * 60 * 60 * 24)) != 0) {
				days++;
			}
			purchased = context.getString(R.string.commons_billing_iab_moas_purchase_state_nearly_expired, days);
			break;
		case Expired:
			purchased = context.getString(R.string.commons_billing_iab_moas_purchase_state_expired, dateText);
			break;
		case Valid:
			// A cacheTime at or beyond ExpiryChecker.DEFAULT_EXPIRY is shown as an unlimited
			// license instead of a date.
			if (license.cacheTime >= ExpiryChecker.DEFAULT_EXPIRY) {
				purchased = context.getString(R.string.commons_billing_iab_moas_purchase_state_valid_unlimited);
			} else {
				purchased = context.getString(R.string.commons_billing_iab_moas_purchase_state_valid, dateText);
			}
			break;
		default:
			purchased = "--";
			break;
		}
		holder.purchasedView.setText(purchased);

		holder.linkView.setText(Html.fromHtml((String) context.getText(R.string.commons_billing_iab_moas_purchase_state_link_milerio)));
		// The HTML link appears only for Expired and NearlyExpired licenses.
		holder.linkView.setVisibility(license.status == LicenseInfo.LicenseState.Expired || license.status == LicenseInfo.LicenseState.NearlyExpired ? View.VISIBLE : View.GONE);

		int color;
		// One status color is used for the link text, the link anchors and the purchased text.
		// Valid maps to the check-mark color, and NearlyExpired and Validating map to the warning
		// color. Expired, CannotValidate and Invalid map to the error color.
		switch (license.status) {
		case Valid:
			color = context.getResources().getColor(R.color.commons_inapp_billing_check_mark_color);
			break;

		case Expired:
			color = context.getResources().getColor(R.color.commons_inapp_billing_check_mark_color_error);
			break;

		case NearlyExpired:
			color = context.getResources().getColor(R.color.commons_inapp_billing_check_mark_color_warning);
			break;

		case Validating:
			color = context.getResources().getColor(R.color.commons_inapp_billing_check_mark_color_warning);
			break;

		case CannotValidate:
			color = context.getResources().getColor(R.color.commons_inapp_billing_check_mark_color_error);
			break;

		case Invalid:
			color = context.getResources().getColor(R.color.commons_inapp_billing_check_mark_color_error);
			break;

		default:
			color = context.getResources().getColor(R.color.commons_inapp_billing_primary_text_color);
			break;
		}
		holder.linkView.setTextColor(color);
		holder.linkView.setLinkTextColor(color);

		// An owned license shows the check icon and uses the primary colors. Any other status
		// hides the icon and uses the secondary colors, but the status text stays visible in both
		// cases.
		boolean purchased_e = license.status == LicenseInfo.LicenseState.Valid || license.status == LicenseInfo.LicenseState.NearlyExpired;
		if (purchased_e) {
			// purchased
			holder.iconView.setImageResource(R.drawable.btn_check_buttonless_on);
			holder.iconView.setColorFilter(context.getResources().getColor(R.color.commons_inapp_billing_check_mark_color));
			view.setBackgroundResource(R.color.commons_inapp_billing_primary_textBackground_color);
			holder.purchasedView.setVisibility(View.VISIBLE);
			holder.purchasedView.setTextColor(color);
			setTextColors(holder, context.getResources().getColor(R.color.commons_inapp_billing_primary_text_color));
		} else {
			// not purchased
			holder.iconView.setVisibility(View.GONE);
			view.setBackgroundResource(R.color.commons_inapp_billing_secondary_textBackground_color);
			holder.purchasedView.setTextColor(color);
			setTextColors(holder, context.getResources().getColor(R.color.commons_inapp_billing_secondary_text_color));
			holder.purchasedView.setVisibility(View.VISIBLE);
		}

		// Owned rows are disabled, so only licenses not yet owned stay enabled.
		view.setEnabled(!purchased_e);
	}

	/**
	 * Fills a row for a store product from its JSON details. The type and purchased labels come
	 * from the SKU type. The purchased label is shown only when sku.flagged is set.
	 */
	private void item_onCreateView_sku(View view, SkuItem sku) {
		Context context = getContext();
		ViewHolder holder = (ViewHolder) view.getTag();
		String title = sku.json.optString("title");
		if (title != null) {
			// Cuts the title at the first '(' and keeps the text before it with any trailing
			// space. For example, "Pro (My App)" becomes "Pro ".
			int pos = title.indexOf('(');
			if (pos >= 0) {
				title = title.substring(0, pos);
			}
		}
		holder.titleView.setText(title);
		holder.descriptionView.setText(sku.json.optString("description"));
		holder.priceView.setText(sku.json.optString("price"));
		String type, purchased;
		switch (sku.getType()) {
		case INAPP:
			type = context.getString(R.string.commons_billing_iab_purchase_type_inapp);
			// The purchased label is upper-cased, unlike the type label.
			purchased = context.getString(R.string.commons_billing_iab_purchase_type_inapp_purchased).toUpperCase();
			break;

		case SUBSCRIPTION:
			type = context.getString(R.string.commons_billing_iab_purchase_type_subscription);
			purchased = context.getString(R.string.commons_billing_iab_purchase_type_subscription_subscribed).toUpperCase();
			break;

		default:
			type = "";
			purchased = "";
			break;
		}
		holder.typeView.setText(type);
		holder.purchasedView.setText(purchased);
		// SKU rows never show the link, so it is hidden here in case a recycled license row had
		// shown it.
		holder.linkView.setVisibility(View.GONE);

		boolean purchased_e = sku.flagged;
		if (purchased_e) {
			// purchased
			holder.iconView.setImageResource(R.drawable.btn_check_buttonless_on);
			holder.iconView.setColorFilter(context.getResources().getColor(R.color.commons_inapp_billing_check_mark_color));
			view.setBackgroundResource(R.color.commons_inapp_billing_primary_textBackground_color);
			holder.purchasedView.setVisibility(View.VISIBLE);
			holder.purchasedView.setTextColor(context.getResources().getColor(R.color.commons_inapp_billing_check_mark_color));
			setTextColors(holder, context.getResources().getColor(R.color.commons_inapp_billing_primary_text_color));
		} else {
			// not purchased
			holder.iconView.setVisibility(View.GONE);
			view.setBackgroundResource(R.color.commons_inapp_billing_secondary_textBackground_color);
			setTextColors(holder, context.getResources().getColor(R.color.commons_inapp_billing_secondary_text_color));
			// Unlike license rows, a SKU that is not flagged hides its purchased text entirely.
			holder.purchasedView.setVisibility(View.GONE);
		}

		view.setEnabled(!purchased_e);
	}
}
