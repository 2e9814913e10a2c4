/*
 * Shows the full-screen list of billing products on top of IabListActivity_Base. onCreate builds a
 * styled headline and picks the title and license text by whether the license service reports any
 * subscription ids, then calls the base onCreate, which creates the state and runs init
 * (initViews, then updateViews). updateViews shows the info text and headline and then calls
 * updateListView. updateListView switches between the products layout and the error layout with
 * its refresh button, depending on whether the generated data list is empty, and can restart the
 * ProductLoader. onStart asks for storage permission, plus phone-state permission when a license
 * is required, whenever the billing environment has a license file.
 */
package com.milerio.android.vending.billing.activity;

import android.content.Loader;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.permission.Permission;
import app.permission.PermissionRequester;
import app.common.AppUtils;
import app.billing.BillingEnvironment;
import app.billing.LicenseItem;
import billing.iab.ui.IabListAdapter;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;

import java.util.EnumSet;
import java.util.List;

/**
 * UI for managing available In-App Billing products to purchase.
 */
public class IabListActivity extends IabListActivity_Base {

    // ==================================================================================
	// CONTROLS
	// ==================================================================================
	public LinearLayout errorLayout;
	public LinearLayout productsLayout;
	/**
	 * Set in onCreate before super.onCreate, so it is ready when init calls updateViews; it holds
	 * HTML that setInfoText renders.
	 */
	public String licenseInfo;
	/**
	 * Built once in onCreate and put into headlineText on each updateViews.
	 */
	public SpannableStringBuilder headline;

	// ==================================================================================
	// INTERNAL
	// ==================================================================================
	@Override
	public void updateListView(boolean restartLoader) {
	    // generateDataList is also the source for the loader, so an empty result here means the
	    // loaded list will be empty too.
	    final boolean isListEmpty = getState().generateDataList().isEmpty();
		final String sErrorMsg = getState().error;

		this.emptyText.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);

		this.errorText.setText(sErrorMsg);
		// state.error must be non-null here because isEmpty is called on it; hideError keeps it as
		// "" rather than null.
		this.errorText.setVisibility(sErrorMsg.isEmpty() ? View.GONE : View.VISIBLE);
		// In this screen the error shows only in errorText; the in-list copy used by the base
		// class is always hidden.
		this.errorInListText.setVisibility(View.GONE);

        // With no products, the headline and products are swapped out for the error layout, whose
        // refresh button is the way to retry.
        if (isListEmpty) {
            headlineText.setVisibility(View.GONE);
            productsLayout.setVisibility(View.GONE);
            productsLayout.setEnabled(false);
            errorLayout.setVisibility(View.VISIBLE);
            errorLayout.setEnabled(true);
        } else {
            headlineText.setVisibility(View.VISIBLE);
            productsLayout.setVisibility(View.VISIBLE);
            productsLayout.setEnabled(true);
            errorLayout.setVisibility(View.GONE);
            errorLayout.setEnabled(false);
        }

		// Loader id 0 is the only loader used; restarting it makes onCreateLoader build a new
		// ProductLoader, whose result reaches setItems through onLoadFinished.
		if (restartLoader) this.getLoaderManager().restartLoader(/* loader-id */0, null, this);
	}

	// ----------------------------------------------------------------------------------

	@Override
	public void initViews() {
		// Runs from the base init, which runs after setContentView in onCreate; without that
		// layout every findViewById here would return null.
		this.layList = (RelativeLayout) findViewById(R.id.commons_billing_iab_layList);
		this.layWait = (RelativeLayout) findViewById(R.id.commons_billing_iab_layWait);
		this.infoText = (TextView) findViewById(R.id.commons_billing_iab_tvDescription);
		this.headlineText = (TextView) findViewById(R.id.commons_billing_iab_tvHeadLine);
		this.productsLayout = (LinearLayout) findViewById(R.id.commons_billing_iab_layProducts);
		this.errorLayout = (LinearLayout) findViewById(R.id.commons_billing_iab_layError);
		this.refreshButton = (Button) findViewById(R.id.commons_billing_iab_error_refresh_button);
        // When offline the user gets a toast, but the reload is still attempted.
        this.refreshButton.setOnClickListener(v -> {
            if (!AppUtils.isNetworkConnected(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), R.string.commons_error_no_internet, Toast.LENGTH_SHORT).show();
            }
            // Passing true makes reload ask the billing manager to update purchase info, not just
            // reload SKU details.
            reload(true);
        });
		this.emptyText = (TextView) findViewById(R.id.commons_billing_iab_tvEmptyList);
		this.errorText = (TextView) findViewById(R.id.commons_billing_iab_tvError);
		this.errorInListText = (TextView) findViewById(R.id.commons_billing_iab_tvErrorInList);

		final IabListAdapter adapter = new IabListAdapter(this);
		this.listView = (ListView) findViewById(R.id.commons_billing_iab_lvProducts);
		this.listView.setOnItemClickListener(this);
		this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.listView.setAdapter(adapter);
		// setItems and onLoaderReset do nothing until the adapter is stored here.
		setAdapter(adapter);
	}

	// ==================================================================================
	// ACTIVITY
	// ==================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate, because the base onCreate calls init, and init looks up
		// views from this layout.
		setContentView(R.layout.commons_activity_iab_list);

        String headlineText = getString(R.string.commons_billing_iab_txtInfo_text_headline);
        SpannableStringBuilder spannableHeadline = new SpannableStringBuilder(headlineText);

        // Scale (1.7x), colour and bold are applied together, each across the whole headline.
        final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.7f);
        final ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.commons_inapp_billing_headline_text_color));
        final StyleSpan styleSpan = new StyleSpan(android.graphics.Typeface.BOLD);

        // INCLUSIVE_INCLUSIVE spans also style text inserted at either edge of the range
        // 0..length.
        spannableHeadline.setSpan(sizeSpan, 0, spannableHeadline.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableHeadline.setSpan(colorSpan, 0, spannableHeadline.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableHeadline.setSpan(styleSpan, 0, spannableHeadline.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        headline = spannableHeadline;

        // With no subscription ids, the title is the item title and the info text has the demo
        // hint formatted in; otherwise the subscription title and text are used.
        if (((TApplication) getApplication()).getLicenseService().getSubscriptionIds().isEmpty()) {
            setTitle(R.string.commons_billing_iab_title);
            licenseInfo = getString(R.string.commons_billing_license_info_item,
                    getString(R.string.commons_billing_license_info_demo_hint_part));
        } else {
            setTitle(R.string.commons_billing_iab_title_sub);
            licenseInfo = getString(R.string.commons_billing_license_info_sub);
        }

		// Called last, so headline and licenseInfo already exist when init runs updateViews.
		super.onCreate(savedInstanceState);
	}

	// ----------------------------------------------------------------------------------

	@Override
	public Loader<List<LicenseItem>> onCreateLoader(int id, Bundle args) {
		// The loader returns getSortedItems, the state's data list sorted by
		// LicenseItemComparator.
		return new ProductLoader(this);
	}

	// ----------------------------------------------------------------------------------

    @Override
    public void onStart() {
        super.onStart();
        // The billing environment must be created before this screen starts; if it is missing, a
        // NullPointerException is thrown on purpose.
        if (BillingEnvironment.instance != null) {
            if (BillingEnvironment.instance.hasLicenseFile()) {

                // READ_PHONE_STATE is added only when the application reports that a license is
                // required.
                final EnumSet<Permission> permissions = ((TApplication) this.getApplicationContext()).isLicenseRequired() ?
                        EnumSet.of(Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_PHONE_STATE) :
                        EnumSet.of(Permission.WRITE_EXTERNAL_STORAGE);

                PermissionRequester.getInstance(this, /* request-code */0, IabListActivity.class).checkPermissions(permissions);
            }
        } else {
            throw new NullPointerException("Internal Error: No instance of IabEnvironment created.");
        }
    }

    // ==================================================================================
	// INTERNAL
	// ==================================================================================

    @Override
	public void updateViews(boolean restartLoader) {
        // setInfoText on the next line sets the text again, rendered from HTML with clickable
        // links.
        infoText.setText(licenseInfo);
        setInfoText(licenseInfo);
        headlineText.setText(headline);

        // The list shows when no wait is requested or infoShown is true; setInfoText just above
        // sets infoShown on every call, and onResume clears it.
        if (!getState().showWaitLayout || infoShown) {
            this.layList.setVisibility(View.VISIBLE);
            this.layWait.setVisibility(View.GONE);
        } else {
            this.layList.setVisibility(View.GONE);
            this.layWait.setVisibility(View.VISIBLE);
        }

		updateListView(restartLoader);
	}

	/**
	 * A null or empty text makes the view INVISIBLE, so it keeps its space in the layout; any
	 * other text is rendered as HTML with clickable links.
	 */
	public void setInfoText(  String sInfoText ) {
		if (TextUtils.isEmpty(sInfoText)) {
			this.infoText.setVisibility(View.INVISIBLE);
		} else {
			this.infoText.setVisibility(View.VISIBLE);
			this.infoText.setText(AppUtils.fromHtml(sInfoText));
			this.infoText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		// Marks that the info has been shown, which IabListActivity.updateViews reads to choose
		// the list over the wait layout.
		infoShown = true;
	}
}
