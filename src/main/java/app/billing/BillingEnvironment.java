/*
 * Manages one shared connection to the Play Billing client and a separate MOAS license check,
 * turning billing-library callbacks into app broadcasts. A single instance is registered through
 * initialize and fetched with getInstance; subclasses supply product lists, the public key and the
 * inventory object. startup builds and connects the client; a successful setup then runs
 * updatePurchaseInfo, which queries in-app and subscription purchases, passes them to a
 * PurchaseVerifier, and starts the license task. Results come back through the BillingListener
 * adapter, update shared state (owned items, locally acknowledged tokens, license data) under the
 * instance lock, and are announced as IabEvent broadcasts.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import app.common.AppUtils;
import app.license.License;
import app.license2.ActivationFile;
import app.license2.MoasLicenseFile;
import app.log.LogManager;
import app.log.Logger;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;
import com.milerio.android.vending.billing.TIabBroadcastReceiver.IabEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class BillingEnvironment
{
	/**
	 * Single adapter handed to the billing client, the verifier and the license task, so every
	 * asynchronous result is routed back into the enclosing environment's synchronized handlers.
	 * Note that onConsumeResponse swaps the argument order, passing the token first.
	 */
	public class BillingListener implements PurchasesUpdatedListener,
			ConsumeResponseListener, AcknowledgePurchaseResponseListener, BillingClientStateListener, PurchaseVerifier.ResultListener, MoasLicenseTask.LicenseCallback
	{
		@Override
		public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
		{
			BillingEnvironment.this.onPurchasesUpdated(result, purchases);
		}

		@Override
		public void onConsumeResponse(BillingResult result, String purchaseToken)
		{
			BillingEnvironment.this.onConsumeResponse(purchaseToken, result);
		}

		@Override
		public void onAcknowledgePurchaseResponse(BillingResult result)
		{
			BillingEnvironment.this.onAcknowledgeResponse(result);
		}

		@Override
		public void onBillingSetupFinished(BillingResult result)
		{
			BillingEnvironment.this.onBillingSetupFinished(result);
		}

		@Override
		public void onTaskCompleted(PurchaseVerifier.Event event, BillingResult result)
		{
			BillingEnvironment.this.onPurchaseProcessorFinished(event, result);
		}

		@Override
		public void applyActivation(MoasLicenseTask.ActivationInfo activation)
		{
			BillingEnvironment.this.applyActivationData(activation);
		}

		@Override
		public void onLicenseResult(MoasLicenseTask.LicenseResult result, MoasLicenseTask.ActivationInfo activation, BillingResult billingResult)
		{
			BillingEnvironment.this.onLicenseCalculated(result, activation, billingResult);
		}

		@Override
		public void onBillingServiceDisconnected()
		{
			BillingEnvironment.this.onServiceDisconnected();
		}
	}

	/**
	 * Holds the license-file configuration read once by initLicenseState and the latest license
	 * outcome; a null licenseState means license checking was never set up.
	 */
	public class LicenseState
	{
		public Context context;

		/**
		 * Resource flags deciding whether startLicenseCheck passes the license file and the
		 * activation file to the task; a disallowed file is passed as null.
		 */
		public boolean licenseFileAllowed;
		public boolean activationFileAllowed;

		public MoasLicenseFile licenseFile;
		public ActivationFile activationFile;
		/**
		 * Latest result written by setLicenseResult; null until the first license or activation
		 * result arrives.
		 */
		public LicenseInfo licenseData;
	}

	/**
	 * Process-wide singleton set once by initialize; getInstance throws while it is null.
	 */
	public static BillingEnvironment instance;
	public static Logger log = LogManager.getLogger("ACME IabEnvironment");

	public Context context;
	public BillingClient client;
	/**
	 * Created lazily by startup through createIabState and cleared by shutdown.
	 */
	public PurchaseInventory state;
	/**
	 * Obtained from the application in initialize; startup binds it to this environment through
	 * m_source and refreshes it with updateStore.
	 */
	public LicenseEntry licenseManager;
	public LicenseState licenseState;

	/**
	 * Last setup result from the billing client, kept until takePendingResult clears it.
	 */
	public BillingResult pendingResult;
	public BillingListener listener;
	/**
	 * Accumulates items across addOwnedItems calls; entries are only ever added, never removed,
	 * here.
	 */
	public Map<String, SkuItem> ownedItems;
	/**
	 * Purchases keyed by purchase token that this environment has already sent for consume or
	 * acknowledge, so a second request for the same token is skipped even before the library marks
	 * the purchase acknowledged.
	 */
	public Map<String, Purchase> acknowledgedPurchases;

	public BillingEnvironment(Context context)
	{
		// Keeps the application context so the object can outlive any activity; initialize and
		// later casts rely on it being the TApplication.
		this.context = context.getApplicationContext();
		this.client = null;
		this.listener = new BillingListener();
		this.state = null;
		this.licenseManager = null;

		this.licenseState = null;

		this.pendingResult = null;
		this.ownedItems = new HashMap<String, SkuItem>();
		this.acknowledgedPurchases = new HashMap<String, Purchase>();
	}

	/**
	 * Throws instead of returning null so callers that run before initialize fail immediately.
	 */
	static public BillingEnvironment getInstance()
	{
		if (instance==null) {
			throw new NullPointerException("Internal Error: No instance of IabEnvironment created.");
		}
		return instance;
	}

	/**
	 * Must be called exactly once; a second call throws. The context must be a TApplication, since
	 * the cast below takes the license object from its validator.
	 */
	public static BillingEnvironment initialize(BillingEnvironment env)
	{
		if (instance!=null) {
			throw new IllegalStateException("Internal Error: IabEnvironment already created");
		}
		instance = env;
		// prepare env
		instance.licenseManager = ((TApplication) instance.context).getLicenseValidator().getLicense();
		if (instance.licenseManager==null) {
			throw new IllegalStateException("Internal Error: No IabLicense available. Please see class LicenseInfo");
		}

		return instance;
	}

	public abstract BillingController createLicenseCheck(BillingEnvironment environment, Activity activity);
	public abstract List<String> getSkus();
	public abstract List<String> getProductIds();
	public abstract List<String> getSubscriptionIds();
	public abstract String getPublicKey();
	public abstract PurchaseInventory createIabState();

	/**
	 * One-shot read: returns the stored setup result and clears it, so a second call returns null
	 * until the next setup callback.
	 */
	public synchronized BillingResult takePendingResult()
	{
		BillingResult result = this.pendingResult;
		pendingResult = null;
		return result;
	}

	public synchronized BillingClient getClient()
	{
		return this.client;
	}

	/**
	 * Returns a copy so callers can iterate without holding the lock or seeing later additions.
	 */
	public synchronized Map<String, SkuItem> getOwnedItems()
	{
		return new HashMap<String, SkuItem>(this.ownedItems);
	}

	public synchronized LicenseInfo getLicenseResult()
	{
		return this.licenseState==null
				? null
				: this.licenseState.licenseData;
	}

	/**
	 * Returns the cached license only when both the license state and its data exist; any missing
	 * level yields null.
	 */
	public synchronized License<String> getLicenseContent()
	{
		LicenseInfo data = this.licenseState==null
				? null
				: this.licenseState.licenseData;

		return data==null || data.cache==null
				? null
				:data.cache;
	}

	public synchronized PurchaseInventory getState()
	{
		return this.state;
	}

	/**
	 * True when license state exists and at least one of the license or activation files is
	 * allowed by resources.
	 */
	public synchronized boolean hasLicenseFile()
	{
		return hasLicenseState()
				&& (this.licenseState.licenseFileAllowed || this.licenseState.activationFileAllowed);
	}

	public synchronized boolean hasLicenseState()
	{
		return this.licenseState!=null;
	}

	public synchronized boolean isClientCreated()
	{
		return getClient()!=null;
	}

	/**
	 * A dropped connection is answered by running startup again, which reconnects the existing
	 * client.
	 */
	public void onServiceDisconnected()
	{
		log.warn("-- onBillingServiceDisconnected");
		startup();
	}

	/**
	 * Releases the license manager first, then ends the billing connection. Clearing client makes
	 * the purchase, consume, acknowledge and setup callbacks return early afterwards.
	 */
	public synchronized void shutdown()
	{
		log.warn("-- shutdown");

		this.licenseManager.close();
		if (isClientCreated()) {
			log.warn("-- shutdown IAB Client");
			this.client.endConnection();
			this.client = null;
		}

		if (this.state!=null) {
			this.state = null;
		}
	}

	/**
	 * Runs only after initLicenseState and only when the application reports MOAS licensing as
	 * both supported and enabled; otherwise it does nothing and no license broadcast follows.
	 */
	public void startLicenseCheck()
	{
		TApplication app = (TApplication)context;
		if (hasLicenseState()) {
			if (app.isMoasLicensingSupported() && app.isMoasLicensingEnabled()) {
				// Files disallowed by resources are replaced with null, so the task sees only the
				// sources it may use.
				MoasLicenseFile licenseFile = this.licenseState.licenseFileAllowed
						? this.licenseState.licenseFile
						: null;
				ActivationFile activationFile = this.licenseState.activationFileAllowed
						? this.licenseState.activationFile
						: null;
				MoasLicenseTask task = new MoasLicenseTask(this.licenseState.context, licenseFile, activationFile);
				task.start(this.listener);
			}
		}
	}

	/**
	 * Collects in-app and, where supported, subscription purchases into one set and hands them to
	 * the verifier. Example: in-app OK with 2 purchases and subscriptions OK with 1 gives a set of
	 * 3 processed as LOAD_PURCHASES. If the subscription query returns an error code, the 2 in-app
	 * purchases are still processed and the exception is thrown afterwards.
	 */
	public void queryOwnedItems() throws BillingException
	{
		log.warn("-- startQueryOwnedItems");
		boolean disconnected = false;
		Set<Purchase> purchases = new HashSet<Purchase>();
		BillingException exception = null;
		// Without a ready client no query is made; the empty set then triggers an
		// OWNED_ITEMS_LOADED broadcast before the setup-not-done exception is thrown.
		if (isClientCreated() && this.client.isReady()) {
			Purchase.PurchasesResult result = this.client.queryPurchases(BillingClient.SkuType.INAPP);
			log.warn("-- INAPP: result.getResponseCode()='%d'", result.getResponseCode());
			log.warn("-- INAPP: result.getBillingResult()='%d', '%s'",
			                          result.getBillingResult().getResponseCode(),
									  result.getBillingResult().getDebugMessage());
			log.warn("-- INAPP: result.getPurchasesList()='%s'", result.getPurchasesList());

			// When subscriptions are not supported, result still holds the in-app answer and the
			// switch below adds those purchases; when they are, the in-app purchases are added
			// here and the switch judges only the subscription answer.
			if (result.getResponseCode()==BillingClient.BillingResponseCode.OK) {
				boolean areSubscriptionsSupported = isClientCreated()
						&& AppUtils.isStatusOk(this.client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS));

				if (areSubscriptionsSupported) {
					purchases.addAll(new HashSet<Purchase>(result.getPurchasesList()));
					// Continue to query for subscriptions
					result = this.client.queryPurchases(BillingClient.SkuType.SUBS);
					log.warn("-- SUBS: result.getResponseCode()='%d'", result.getResponseCode());
					log.warn("-- SUBS: result.getBillingResult()='%d', '%s'",
							result.getBillingResult().getResponseCode(),
							result.getBillingResult().getDebugMessage());
					log.warn("-- SUBS: result.getPurchasesList()='%s'", result.getPurchasesList());
				}
			}

			// Evaluates whichever query ran last. A disconnect here defers all handling to a
			// reconnect; any unlisted code records an exception but does not stop processing of
			// purchases already gathered.
			switch (result.getResponseCode())
			{
				case BillingClient.BillingResponseCode.OK:
					log.warn("-- query was successful");
					purchases.addAll(new HashSet<Purchase>(result.getPurchasesList()));
					break;
				case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
					log.warn("-- query was successful");
					purchases.addAll(new HashSet<Purchase>(result.getPurchasesList()));
					break;
				case BillingClient.BillingResponseCode.USER_CANCELED:
					log.warn("-- user canceled");
					break;
				case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
					log.warn("-- disconnected");
					disconnected = true;
					break;
				default:
					log.info("Failed to query owned items: %d, %s",
						result.getBillingResult().getResponseCode(),
						result.getBillingResult().getDebugMessage());

					exception = new BillingException(this.context.getString(R.string.commons_billing_iab_error_start_query_owned_item));
					break;
			}
		}
		else {
			exception = new BillingException(this.context.getString(R.string.commons_billing_iab_error_setup_not_done));
		}

		// Exactly one follow-up happens: a reconnect, verification of the gathered purchases, or
		// an immediate finish so listeners still get OWNED_ITEMS_LOADED when nothing is owned.
		if (disconnected) {
			startup();
		}
		else if (!purchases.isEmpty()) {
			updateState_ProcessPurchases(PurchaseVerifier.Event.LOAD_PURCHASES, purchases);
		}
		else {
			finishProcessing(PurchaseVerifier.Event.LOAD_PURCHASES);
		}
		// The exception is raised only after the broadcast or processing has started, so listeners
		// are notified even on failure.
		if (exception!=null) throw exception;
	}

	/**
	 * Idempotent setup used both at start and after disconnects: an existing client or state
	 * object is reused, and connection starts only if the client is not ready. The setup callback
	 * then drives the purchase query.
	 */
	public synchronized void startup()
	{
		log.warn("-- startup");
		if (!isClientCreated()) {
			log.warn("-- create IAB Client object");
			this.client = BillingClient.newBuilder(this.context)
					.enablePendingPurchases()
					.setListener(this.listener)
					.build();
		}

		// startConnection reports through onBillingSetupFinished on the listener, which in turn
		// queries purchases.
		if (!this.client.isReady()) {
			log.warn("-- startup IAB Client");
			this.client.startConnection(this.listener);
		}
		if (this.state==null) {
			log.warn("-- create IAB State object");
			this.state = createIabState();
		}
		// Any previous binding of the license manager is closed before it is rebound to this
		// environment, so it is never attached to two sources at once.
		if (this.licenseManager.m_source!=null) {
			this.licenseManager.close();
		}
		this.licenseManager.m_source = this;
		this.licenseManager.updateStore(this);
	}


	/**
	 * The license check runs even when the purchase query failed; the query error is rethrown only
	 * afterwards so both steps always run.
	 */
	public synchronized void updatePurchaseInfo() throws BillingException
	{
		log.warn("-- updatePurchaseInfo");

		BillingException error = null;
		try {
			queryOwnedItems();
		}
		catch (BillingException bad) {
			error = bad;
		}

		// The license task reports back asynchronously through onLicenseResult.
		startLicenseCheck();
		if (error!=null) throw error;
	}

	/**
	 * Stores the failed outcome as license data before logging, so getLicenseResult reflects the
	 * failure too.
	 */
	public final void logLicenseFailure(License<String> license, BillingConnection activation, BillingResult result)
	{
		LicenseInfo data = LicenseInfo.create(license, activation, result.getDebugMessage());
		setLicenseResult(data);

		log.trace("LIC: Failed - License Data:\n%s", license);
		log.trace("LIC: Failed - Activation State:\n%s", activation.getConnectionState());
		log.trace("LIC: Failed - Activation Code:\n%s", activation.getActivationCode());
		// Locale.ROOT keeps the response code digits independent of the device locale.
		log.trace("LIC: Failed - Result:\n%s",
				String.format(Locale.ROOT, "Response: %d \n" , result.getResponseCode()) +
						String.format("Message: '%s' \n" , result.getDebugMessage()));
	}

	/**
	 * Stores the successful outcome and warns the user with a long toast when the computed status
	 * is NearlyExpired; other statuses show nothing.
	 */
	public final void logLicenseSuccess(License<String> license, BillingConnection activation, BillingResult result)
	{
		LicenseInfo data = LicenseInfo.create(license, activation, result.getDebugMessage());
		setLicenseResult(data);
		switch (data.status)
		{
			case NearlyExpired:
				Toast.makeText(this.context, R.string.commons_billing_iab_nearlyexpired_moas_license, Toast.LENGTH_LONG).show();
				break;
		}

		log.trace("LIC: Success - License Data:\n%s", license);
		log.trace("LIC: Success - Activation State:\n%s", activation.getConnectionState());
		log.trace("LIC: Success - Activation Code:\n%s", activation.getActivationCode());
		log.trace("LIC: Success - Result:\n%s",
				String.format(Locale.ROOT, "Response: %d \n" , result.getResponseCode()) +
						String.format("Message: '%s' \n" , result.getDebugMessage()));
	}

	/**
	 * Builds license data from activation data alone, computes its status, stores it and
	 * broadcasts MOAS_ACTIVATION_CODE_READ so receivers can re-read getLicenseResult.
	 */
	public final synchronized void applyActivationData(BillingConnection activation)
	{
		LicenseInfo data = new LicenseInfo(activation);
		data.setStatus(data.computeStatus());
		setLicenseResult(data);

		// Broadcast actions are the qualified enum names, so receivers must match the same naming.
		Intent intent = new Intent(AppUtils.getQualifiedEnumName(IabEvent.MOAS_ACTIVATION_CODE_READ));
		this.context.sendBroadcast(intent);
	}


	/**
	 * Verification runs in a PurchaseVerifier, which reports through the listener to
	 * onPurchaseProcessorFinished with the same event, leading to finishProcessing on success.
	 */
	public void updateState_ProcessPurchases(PurchaseVerifier.Event event, Set<Purchase> purchases)
	{
		log.warn("-- updateState_ProcessPurchases: processMode=%s.", event);
		log.warn("--                               purchases: %s", purchases);

		// Process purchases
		PurchaseVerifier processor = new PurchaseVerifier(this.context);
		processor.start(event, this, purchases, this.listener);

	};

	/**
	 * Refreshes the license manager from its current source before broadcasting, so receivers see
	 * updated license state. Only LOAD_PURCHASES and PURCHASES_UPDATED are valid; any other event
	 * throws.
	 */
	public void finishProcessing(PurchaseVerifier.Event event) {
		log.warn("-- updateState_ProcessPurchasesFinished: mode=%s.", event);

		// update license state
		if (this.licenseManager!=null) {
			// Uses m_source rather than this, which is whatever startup last bound, possibly null
			// if startup never ran.
			this.licenseManager.updateStore(this.licenseManager.m_source);
		}

		switch (event) {
			case LOAD_PURCHASES:
				log.warn("-- sendOwnedItemsLoaded");
				// send broadcast
				Intent intentLoaded = new Intent(AppUtils.getQualifiedEnumName(IabEvent.OWNED_ITEMS_LOADED));
				this.context.sendBroadcast(intentLoaded);
				break;
			case PURCHASES_UPDATED:
				log.warn("-- sendPurchasesUpdated");
				// send broadcast
				Intent intentUpdated = new Intent(AppUtils.getQualifiedEnumName(IabEvent.PURCHASES_UPDATED));
				this.context.sendBroadcast(intentUpdated);
				break;
			default:
				throw new IllegalStateException(String.format("Iternal error: Invalid process mode: %s", event));
		}
	}

	/**
	 * Errors reach the UI only as an ERROR broadcast carrying the message as an extra.
	 */
	public void sendError(String errorMessage)
	{
		log.warn("-- sendError: sMsg=%s", errorMessage);
		Intent intentError = new Intent(AppUtils.getQualifiedEnumName(IabEvent.ERROR));
		intentError.putExtra(TIabBroadcastReceiver.EXTRA_MESSAGE, errorMessage);
		this.context.sendBroadcast(intentError);
	}

	/**
	 * Handle a notification that purchases have been updated. The response code tells us
	 * if the purchase succeeded or not.
	 * @param result the billing result
	 * @param purchases the updated purchases
	 */
	public synchronized void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		log.warn("-- onPurchasesUpdated: result=%d - %s", result.getResponseCode(), result.getDebugMessage());
		log.warn("--                     purchases=%s", purchases);
		// Ignores updates that arrive after shutdown cleared the client.
		if (!isClientCreated()) return;

		try
		{
			switch (result.getResponseCode()) {
				case BillingClient.BillingResponseCode.OK:
					log.warn("-- purchased have been updated");
					// A null list with OK produces no processing and no broadcast.
					if (purchases!=null) {
						Set<Purchase> processes = new HashSet<>(purchases);
						updateState_ProcessPurchases(PurchaseVerifier.Event.PURCHASES_UPDATED, processes);
					}
					break;

				// An already-owned answer triggers a full requery plus license check instead of
				// processing the given list.
				case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
					log.warn("-- already owned");
					updatePurchaseInfo();
					break;

				case BillingClient.BillingResponseCode.USER_CANCELED:
					log.warn("-- user canceled");
					break;

				case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
					log.warn("-- disconnected");
					startup();
					break;

				default:
					// The localized message is a format string that receives the library's debug
					// message.
					sendError(String.format(Locale.getDefault(), this.context.getString(R.string.commons_billing_iab_error_query_owned_item), result.getDebugMessage()));
			}
		}
		catch (BillingException error)
		{
			sendError(error.getMessage());
		}
	}

	/**
	 * Handle a notification that purchases have been processed. The response code tells us
	 * if the processing succeeded or not.
	 * @param mode the mode the purchases were processed
	 * @param result the result of the processing
	 */
	public synchronized void onPurchaseProcessorFinished(
			PurchaseVerifier.Event mode,
			BillingResult result)
	{
		log.warn("-- onPurchaseProcessorFinished: result=%d - %s", result.getResponseCode(), result.getDebugMessage());
		log.warn("--                              mode=%s", mode);

		// Any non-OK processing result becomes an ERROR broadcast instead of a processed
		// broadcast.
		if (!isClientCreated()) return;
		boolean processed = result.getResponseCode()==BillingClient.BillingResponseCode.OK;
		if (processed) {
			log.warn("-- purchased have been processed");
			finishProcessing(mode);
		}
		else
			sendError(result.getDebugMessage());
	}

	/**
	 * Only announces the consumption; the token and result are logged but not stored.
	 */
	protected synchronized void updateState_PurchaseConsumed(String purchaseToken, BillingResult result)
	{
		log.warn("-- updateState_PurchaseConsumed: purchaseToken=%s.", purchaseToken);
		log.warn("--                               result: %d - %s", result.getResponseCode(), result.getDebugMessage());

		log.warn("-- sendPurchaseConsumed");
		Intent intentConsumed = new Intent(AppUtils.getQualifiedEnumName(IabEvent.PURCHASE_CONSUMED));
		this.context.sendBroadcast(intentConsumed);
	}

	protected synchronized void updateState_PurchaseAcknowledged () {

		log.warn("-- sendPurchaseAcknowledged");

		Intent intentAcknowledge = new Intent(AppUtils.getQualifiedEnumName(IabEvent.PURCHASE_ACKNOWLEDGED));
		this.context.sendBroadcast(intentAcknowledge);
	}

	/**
	 * Skips purchases already acknowledged by the library or already sent from here. An empty
	 * payload is sent as null. The token is recorded right after the async request, before its
	 * response, so repeated calls do not resend it.
	 */
	public synchronized void consumePurchase(Purchase purchase, String developerPayload)
	{
		log.warn("-- consumePurchase: purchase=%s", purchase);
		log.warn("--                  payload=%s", developerPayload);

		if (isClientCreated() && !isAcknowledged(purchase))
		{
			if (TextUtils.isEmpty(developerPayload)) {
				developerPayload = null;
			}
			BillingClient client = this.client;
			String purchaseToken = purchase.getPurchaseToken();
			ConsumeParams params = ConsumeParams.newBuilder()
					.setPurchaseToken(purchaseToken)
					.setDeveloperPayload(developerPayload)
					.build();
			client.consumeAsync(params, this.listener);
			addAcknowledgedPurchase(purchase);
		}
	}

	/**
	 * Same guard and token bookkeeping as consumePurchase, but sends an acknowledge request
	 * answered by onAcknowledgeResponse.
	 */
	public synchronized void acknowledgePurchase(Purchase purchase, String developerPayload)
	{
		log.warn("-- acknowledgePurchase: purchase=%s", purchase);
		log.warn("--                      payload=%s", developerPayload);

		if (isClientCreated() && !isAcknowledged(purchase)) {
			if (TextUtils.isEmpty(developerPayload)) {
				developerPayload = null;
			}
			BillingClient client = this.client;
			String purchaseToken = purchase.getPurchaseToken();
			AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
					.setDeveloperPayload(developerPayload)
					.setPurchaseToken(purchaseToken)
					.build();
			client.acknowledgePurchase(params, this.listener);
			addAcknowledgedPurchase(purchase);
		}
	}

	public synchronized boolean hasOwnedItems()
	{
		return !this.ownedItems.isEmpty();
	}
	/**
	 * True if the library flags the purchase as acknowledged or its token was already sent for
	 * consume or acknowledge from here.
	 */
	public synchronized boolean isAcknowledged(Purchase purchase) {
		boolean isAcknowledged = purchase.isAcknowledged();
		isAcknowledged = isAcknowledged ||
				this.acknowledgedPurchases.containsKey(purchase.getPurchaseToken());
		return isAcknowledged;
	}

	/**
	 * Idempotent: builds license state only once, reading flags and file names from resources. The
	 * license data starts as null and is filled in by a later license or activation result.
	 */
	public synchronized void initLicenseState()
	{
		if (this.licenseState==null) {
			TApplication app = (TApplication)this.context;
			this.licenseState = new LicenseState();
			this.licenseState.context = this.context;
			this.licenseState.licenseFileAllowed = this.context.getResources().getBoolean(R.bool.commons_MOAS_licenseFile_allowed);
			this.licenseState.activationFileAllowed = this.context.getResources().getBoolean(R.bool.commons_MOAS_activationFile_allowed);
			this.licenseState.licenseFile = MoasLicenseFile.open(app, this.context.getString(R.string.commons_MOAS_licenseFile), log);

			String activationFileName = this.context.getString(R.string.commons_MOAS_activationFile);
			this.licenseState.activationFile = new ActivationFile(app, activationFileName, log);
			// The activation file is reset before its name and internal path are set.
			this.licenseState.activationFile.reset();
			this.licenseState.activationFile.setFileName(activationFileName);
			this.licenseState.activationFile.path = this.licenseState.activationFile.getInternalPath();

			this.licenseState.licenseData = null;
		}
	}

	/**
	 * Silently drops the result when initLicenseState has not run.
	 */
	public final synchronized void setLicenseResult(LicenseInfo result)
	{
		if (this.licenseState!=null) {
			this.licenseState.licenseData = result;
		}
	}

	/**
	 * Later entries replace earlier ones with the same key.
	 */
	public synchronized void addOwnedItems(Map<String, SkuItem> items)
	{
		ownedItems.putAll(items);
	}

	/**
	 * Keyed by purchase token, so a purchase added twice is stored once.
	 */
	public synchronized void addAcknowledgedPurchase(Purchase purchase)
	{
		if (!this.acknowledgedPurchases.containsKey(purchase.getPurchaseToken())) {
			log.warn("-- addToAcknowledgedPurchases: purchase=%s", purchase);
			acknowledgedPurchases.put(purchase.getPurchaseToken(), purchase);
		}
	}

	public synchronized void removeAcknowledgedPurchase(Purchase purchase)
	{
		if (this.acknowledgedPurchases.containsKey(purchase.getPurchaseToken())) {
			log.warn("-- removeFromAcknowledgedPurchases: purchase=%s", purchase);
			acknowledgedPurchases.remove(purchase.getPurchaseToken());
		}
	}

	/**
	 * Result of startConnection. OK leads to the purchase query and license check, a disconnect
	 * retries startup, and any other code sends an error but still starts the license check.
	 */
	public synchronized void onBillingSetupFinished(BillingResult result) {
		log.warn("-- onBillingSetupFinished: result=%d - %s", result.getResponseCode(), result.getDebugMessage());
		// Stored before the client check, so the result is kept even if shutdown already ran.
		this.pendingResult = result;

		if (!isClientCreated()) return;
		switch (result.getResponseCode()) {
			case BillingClient.BillingResponseCode.OK:
				log.warn("-- Setup finished successfully");
				try {
					log.warn("-- updateState_SetupFinished.");
					updatePurchaseInfo();
				}
				catch (BillingException error)
				{
					sendError(error.getMessage());
				}
				break;

			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				log.warn("-- disconnected");
				startup();
				break;

			default:
				// Setup failure does not prevent the license task from running.
				sendError(String.format(this.context.getString(R.string.commons_billing_iab_error_setup), result.getDebugMessage()));
				startLicenseCheck();
				break;
		}
	}

	/**
	 * Announces PURCHASE_CONSUMED only on OK; cancel is just logged and a disconnect reconnects.
	 */
	public synchronized void onConsumeResponse(String purchaseToken, BillingResult result)
	{
		log.warn("-- onConsumeResponse: result=%d - %s", result.getResponseCode(), result.getDebugMessage());
		log.warn("--                    purchaseToken=%s", purchaseToken);

		if (!isClientCreated()) return;
		switch (result.getResponseCode()) {
			case BillingClient.BillingResponseCode.OK:
				log.warn("-- purchase consumed");
				updateState_PurchaseConsumed(purchaseToken, result);
				break;

			case BillingClient.BillingResponseCode.USER_CANCELED:
				log.warn("-- user canceled");
				break;

			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				log.warn("-- disconnected");
				startup();
				break;

			default:
				sendError(String.format(this.context.getString(R.string.commons_billing_iab_error_consume_purchase), result.getDebugMessage()));
				break;
		}
	}
	/**
	 * Announces PURCHASE_ACKNOWLEDGED only on OK; other codes are handled like consume responses.
	 */
	public synchronized void onAcknowledgeResponse(BillingResult result)
	{
		log.warn("-- onAcknowledgePurchaseResponse: result=%d - %s", result.getResponseCode(), result.getDebugMessage());

		if (!isClientCreated()) return;
		switch (result.getResponseCode()) {
			case BillingClient.BillingResponseCode.OK:
				log.warn("-- purchase acknowledged");
				updateState_PurchaseAcknowledged();
				break;

			case BillingClient.BillingResponseCode.USER_CANCELED:
				log.warn("-- user canceled");
				break;

			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				log.warn("-- disconnected");
				startup();
				break;

			default:
				sendError(String.format(this.context.getString(R.string.commons_billing_iab_error_acknowledge_purchase), result.getDebugMessage()));

				break;
		}
	}

	/**
	 * Both outcomes store the license result and send the same MOAS_LICENSE_READ broadcast;
	 * receivers tell success from failure through the stored license data.
	 */
	public synchronized void onLicenseCalculated(License<String> licenseData, BillingConnection connectState, BillingResult result)
	{
		log.warn("-- MOAS license calculation finished!");
		// The labeled block lets the failure path skip the success logging with break.
		upwards: {
			if (result.getResponseCode()!=BillingClient.BillingResponseCode.OK
					) {
				logLicenseFailure(licenseData, connectState, result);

				// TIP: inform broadcast listener
				Intent intent = new Intent(AppUtils.getQualifiedEnumName(IabEvent.MOAS_LICENSE_READ));
				this.context.sendBroadcast(intent);
				break upwards;
			}
			logLicenseSuccess(licenseData, connectState, result);

			// TIP: inform broadcast listener
			Intent intent = new Intent(AppUtils.getQualifiedEnumName(IabEvent.MOAS_LICENSE_READ));
			this.context.sendBroadcast(intent);
		}
	}
}
