/*
 * Checks purchase signatures on a background thread and rebuilds the billing environment's
 * purchase inventory from them, but only when every non-pending purchase passes. A caller
 * constructs it with a context, then calls start, which stores the request and listener and runs
 * the AsyncTask. doInBackground verifies the purchases, refreshes the inventory and hands
 * purchases to the manager, recording any failure text in the shared result object. onPostExecute
 * then turns that text into a BillingResult for the listener, tagged with the event the request
 * carried.
 */
package app.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import com.milerio.android.bluescanner.full.R;

import app.log.Logger;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Background task verifying the signatures of purchases and refreshing
 * the purchase inventory with the verified ones.
 */
public class PurchaseVerifier extends AsyncTask<Void, Void, Object> {

    public static Logger log = BillingEnvironment.log;

    @SuppressLint("StaticFieldLeak") // always linked with application context.
    public Context         context;
    /**
     * Set by start and read by doInBackground and verifyPurchase, so it must be in place before
     * execution begins.
     */
    public PurchaseRequest request;
    /**
     * Created at the start of doInBackground and read in onPostExecute; a null m_error there means
     * success.
     */
    public VerifyResult    result;
    public ResultListener  listener;


    public enum Event {
        LOAD_PURCHASES,      // loaded existing purchases
        PURCHASES_UPDATED    // newly acquired purchases
    }

    public interface ResultListener {

        /**
         * Termination callback of the verification task.
         *
         * @param event   event the verification was requested for
         * @param result  result for sent verification
         */
        void onTaskCompleted(Event event, BillingResult result);
    }

    public class PurchaseRequest {

        /**
         * Holds the event that is handed back to the listener when the task ends.
         */
        public Event listenerRef;
        public BillingEnvironment m_manager;
        public Set<Purchase> m_purchases;

        public PurchaseRequest(Event listenerRef, BillingEnvironment manager, Set<Purchase> purchases) {
            this.listenerRef = listenerRef;
            m_manager = manager;
            // Copying into a new set keeps later changes to the caller's set out of the running
            // task.
            m_purchases = new HashSet<>(purchases);
        }
    }

    public class ResultHolder {

        /**
         * Holds the request's event, which onPostExecute passes to the listener.
         */
        public Event m_manager;

        private ResultHolder(Event MoasId) {
            m_manager = MoasId;
        }
    }

    public class VerifyResult {
        public ResultHolder m_result;
        public String m_error;

        private VerifyResult(Event MoasId) {
            this.m_result = new ResultHolder(MoasId);
            this.m_error = null;
        }
    }

    /**
     * Starts the verification of the purchases in the background; the result goes to the listener.
     */
    public void start(Event event, BillingEnvironment manager, Set<Purchase> purchases, ResultListener listener) {
        this.request = new PurchaseRequest(event, manager, purchases);
        this.listener = listener;
        // execute runs doInBackground off the main thread and then onPostExecute on it; an
        // AsyncTask instance can be executed only once, so each batch needs a new verifier.
        execute();
    }

    public PurchaseVerifier(Context context) {
        this.context = context.getApplicationContext();

        this.request = null;
        this.listener = null;
    }

    @Override
    public void onPostExecute(Object ret) {
        BillingResult status;
        ResultHolder holder = (ResultHolder) ret;
        // A null error maps to response code 0; otherwise code 6 carries the error text as its
        // debug message.
        if (this.result.m_error == null) {
            status = BillingResult.newBuilder().setResponseCode(0).build();
        } else {
            status = BillingResult.newBuilder().setResponseCode(6).setDebugMessage(this.result.m_error).build();
        }
        listener.onTaskCompleted(holder.m_manager, status);
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param purchase The String that contains a valid purchase
     * @return true if the purchase verification succeeds
     */
    public final boolean verifyPurchase(Purchase purchase) {

        boolean result = false;
        log.warn("-- isSignatureValid");
        // The key comes from the environment held by the request, so this method needs start to
        // have run first.
        String base64PublicKey = request.m_manager.getPublicKey();
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        BillingLog.log.warn("-- verifyPurchase: base64PublicKey=%s", base64PublicKey);
        BillingLog.log.warn("--                 signedData=%s", signedData);
        BillingLog.log.warn("--                 signature=%s", signature);

        // If the key, the JSON or the signature is empty, the method returns false without
        // decoding anything.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            BillingLog.log.trace("-- Purchase verification failed: missing data.");
        } else {

            BillingLog.log.warn("-- generatePublicKey: encodedPublicKey=%s", base64PublicKey);

            // Generate a PublicKey instance from the Base64-encoded public key.
            PublicKey key = null;
            try {
                // The key must be Base64 of an X.509 encoded RSA public key. A malformed key spec
                // is rethrown as IllegalArgumentException instead of returning false, and
                // doInBackground does not catch it because it only catches BillingException.
                byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeySpecException e) {
                BillingLog.log.info("-- Invalid key specification.");
                throw new IllegalArgumentException(e);
            }

            BillingLog.log.warn("-- verify: publicKey=%s", key);
            BillingLog.log.warn("--         signedData=%s", signedData);
            BillingLog.log.warn("--         signature=%s", signature);

            // Verify that the server signature matches the signed data.
            byte[] signature2;
            try {
                // A signature that is not valid Base64 makes the method return false.
                signature2 = Base64.decode(signature, Base64.DEFAULT);

            } catch (IllegalArgumentException e) {
                BillingLog.log.trace("-- Base64 decoding failed.");
                return result;
            }
            try {
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initVerify(key);
                // The signature must cover the purchase's original JSON exactly as received,
                // turned into bytes with the platform default charset.
                sig.update(signedData.getBytes());
                if (!sig.verify(signature2)) {
                    BillingLog.log.trace("-- Signature verification failed...");
                } else  result = true;

            } catch (NoSuchAlgorithmException e) {
                // Each verification exception is logged and leaves the result false.
                BillingLog.log.info("-- NoSuchAlgorithmException.");
            } catch (InvalidKeyException e) {
                BillingLog.log.trace("-- Invalid key specification.");
            } catch (SignatureException e) {
                BillingLog.log.trace("-- Signature exception.");
            }
        }
        return result;
    }

    public final String generatePayload(Purchase purchase) {

        log.warn("-- generatePayload: purchase=%s", purchase);

        // The empty string returned here is the payload that the manager's acknowledge and consume
        // calls receive.
        return "";
    }

    @Override
    public Object doInBackground(Void... params) {
        try {
            // The result is created first so that the catch block below can record an error in it.
            this.result = new VerifyResult(this.request.listenerRef);

            BillingEnvironment manager = this.request.m_manager;
            Set<Purchase> purchases = this.request.m_purchases;

            log.warn("-- doInBackground");
            log.warn("--                Purchases: %s", purchases.toString());

            // ---------------------------------------------------------------
            // 1 Verify each purchased item; pending ones are only logged
            Set<Purchase> verified = new HashSet<Purchase>();

            for (Purchase purchase : purchases) {
                // Any state other than 4 is mapped to 1 and verified; state 4 maps to 2 and those
                // purchases are only logged and left out of the inventory.
                int purchaseState = (purchase.getPurchaseState() != 4 ? 1 : 2);

                if (purchaseState == 1) {
                    if (verifyPurchase(purchase)) {
                        verified.add(purchase); // add it!
                    } else {
                        // One failed signature aborts the whole batch before the inventory is
                        // touched, so the previous inventory stays and the listener gets the
                        // failure text.
                        throw new BillingException(this.context.getString(R.string.commons_billing_license_msg_ERR_VERIFICATION_FAILED));
                    }
                } else if (purchaseState == 2) {
                    log.warn("-- purchase %s - %s is pending.", purchase.getSku(), purchase.getPurchaseToken());
                }
            }

            // ---------------------------------------------------------------
            // 2 Destroy existing inventory, and add "active" ones to it
            PurchaseInventory state = manager.getState();
            if (state != null) {

                // 2.1 Init inventory with established data
                state.setSkuList(manager.getSkus());
                // The lists are replaced before clear, which leaves them alone, so later validate
                // calls see the new IDs together with only this batch's purchases.
                state.setSubscriptions(manager.getProductIds());
                state.setPendingSkus(manager.getSubscriptionIds());
                // Clearing drops purchases missing from this batch, so the inventory ends up
                // holding exactly the verified ones.
                state.clear();

                for (Purchase purchase : verified) {
                    // Unacknowledged purchases are handed to the manager with a payload, while
                    // acknowledged ones go to removeAcknowledgedPurchase; both kinds are then
                    // added to the inventory.
                    if (!purchase.isAcknowledged()) {
                        List<String> skuSubs = new ArrayList<String>();
                        if (skuSubs.contains(purchase.getSku())) {
                            String payload = generatePayload(purchase);
                            manager.consumePurchase(purchase, payload);
                        } else {
                            String payload = generatePayload(purchase);
                            manager.acknowledgePurchase(purchase, payload);
                        }
                        state.addPurchase(purchase);
                    } else {
                        manager.removeAcknowledgedPurchase(purchase);
                        state.addPurchase(purchase);
                    }
                }
            } else {
                // With no inventory to refresh, the task reports the not-connected message
                // instead.
                throw new BillingException(this.context.getString(R.string.commons_billing_iab_error_not_connected));
            }
        }
        catch (BillingException e) {
            log.info("-- Error: %s", e.getMessage());

            // BillingException.getMessage appends the cause's message when a cause is set, so this
            // text may span several lines.
            this.result.m_error = e.getMessage();
        }

        // The holder is returned even after an error, because onPostExecute reads success or
        // failure from result.m_error rather than from the return value.
        return result.m_result;
    }
}
