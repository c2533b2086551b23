/*
 * Wraps the billing service's binder in a setup step, background queries and consumes, and a
 * purchase flow that ends in an activity result. startSetup must run first: it binds the service
 * and stores its interface in mService, which every later call reads and which a disconnect or
 * dispose sets back to null. queryInventoryAsync and consumeAsync each start a thread through
 * runAsync, and hand their listener call to postResult, which clears mAsyncInProgress.
 * launchPurchaseFlow keeps its request code and listener until handleActivityResult matches them,
 * and failure turns any exception into an IabResult.
 */
package com.cynetix.framework.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API 3). Async calls run on a thread of their own and
 * post their listener calls to the main thread. Every purchase is checked against the base64 RSA
 * public key: one that fails is a failure (purchase flow) or left out (inventory).
 */
public class IabHelper {
    /**
     * The helper's own codes are negative; 0 is the store's success code, the only value that
     * IabResult.isSuccess accepts.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0, IABHELPER_ERROR = -1001,
            IABHELPER_VERIFICATION_FAILED = -1003, IABHELPER_USER_CANCELLED = -1005;
    /**
     * Bundle keys and the product type of billing API 3; each string must match what the service
     * writes or reads.
     */
    public static final String ITEM_TYPE_INAPP = "inapp", RESPONSE_CODE = "RESPONSE_CODE",
            RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST", GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST",
            RESPONSE_BUY_INTENT = "BUY_INTENT",
            RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST",
            RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }

    final Context mContext;
    final String mPackage;
    final String mSignatureBase64;
    /**
     * Bound to the main looper, so postResult runs listener calls on the UI thread whichever
     * thread posts them.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    boolean mDebugLog;
    /**
     * volatile because worker threads and the main thread both write it.
     */
    volatile boolean mAsyncInProgress;
    /**
     * volatile because the connection callbacks write it on the main thread while the worker
     * threads of queryInventoryAsync and consumeAsync read it.
     */
    volatile IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Request code of the pending purchase, matched in handleActivityResult; it is 0 until
     * launchPurchaseFlow sets it.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context rather than the one passed in, so the helper holds no
        // reference to an activity.
        mContext = context.getApplicationContext();
        mPackage = mContext.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Logs only when debug logging is on and returns its argument unchanged, so it can wrap a
     * result in place.
     */
    IabResult log(IabResult result) {
        if (mDebugLog) {
            Log.d("IabHelper", result.getResponse() + ": " + result.getMessage());
        }
        return result;
    }

    /**
     * An IabException already carries a store code, which is kept; any other exception, such as a
     * JSON error or a call on a null service, becomes IABHELPER_ERROR with the exception's text.
     */
    static IabResult failure(Exception e) {
        return e instanceof IabException ? ((IabException) e).getResult() : new IabResult(IABHELPER_ERROR, e.toString());
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The listener is called from onServiceConnected rather than from startSetup, because the
        // binder only arrives once the bind completes.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IabResult result;
                try {
                    mService = IInAppBillingService.Stub.asInterface(binder);
                    // isBillingSupported returns a store code: 0 makes the result a success, and
                    // any other code reaches the listener as a failure.
                    result = new IabResult(mService.isBillingSupported(3, mPackage, ITEM_TYPE_INAPP), "billing support");
                } catch (Exception e) {
                    result = failure(e);
                }
                listener.onIabSetupFinished(log(result));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // setPackage limits the bind to the store's package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When bindService returns false, no connection will follow, so the listener is called
        // here instead and the connection is dropped, which stops dispose from unbinding it.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(log(new IabResult(IABHELPER_ERROR, "no billing service")));
        }
    }

    public void dispose() {
        // Unbinds only when a connection is held, so calling dispose after a failed setup, or
        // twice, skips the unbind.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With the listener gone, handleActivityResult returns false for any purchase result that
        // arrives after dispose.
        mPurchaseListener = null;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /** Runs work on its own thread; the listener call that it posts to the main thread ends the async flag. */
    void runAsync(Runnable work) {
        // Set before the thread starts, so isAsyncInProgress already reads true when runAsync
        // returns.
        mAsyncInProgress = true;
        new Thread(work).start();
    }

    void postResult(Runnable call) {
        mMainHandler.post(() -> {
            // Cleared on the main thread just before the listener runs, so the listener can start
            // another operation.
            mAsyncInProgress = false;
            call.run();
        });
    }

    /**
     * Turns a non-zero RESPONSE_CODE into an IabException; a bundle without that key reads as 0
     * and passes.
     */
    static Bundle check(Bundle bundle) throws IabException {
        int response = bundle.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "store response " + response);
        }
        return bundle;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Purchases are read first, and SKU details only when querySkuDetails is true and moreSkus is
     * given. Any exception stops the query, yet the listener still gets the inventory filled so
     * far, together with the failure result.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        runAsync(() -> {
            Inventory inventory = new Inventory();
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "inventory");
            try {
                Bundle owned = check(mService.getPurchases(3, mPackage, ITEM_TYPE_INAPP, null));
                List<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                List<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // The data and signature lists are parallel, so entry i of one belongs to entry i
                // of the other. A purchase whose signature does not verify is skipped, and the
                // result stays a success.
                for (int i = 0; i < data.size(); i++) {
                    if (verifyPurchase(data.get(i), signatures.get(i))) {
                        inventory.addPurchase(new Purchase(data.get(i)));
                    }
                }
                if (querySkuDetails && moreSkus != null) {
                    Bundle query = new Bundle();
                    // Copied into an ArrayList because putStringArrayList takes that type.
                    query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(moreSkus));
                    for (String json : check(mService.getSkuDetails(3, mPackage, ITEM_TYPE_INAPP, query)).getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                        inventory.addSkuDetails(new SkuDetails(json));
                    }
                }
            } catch (Exception e) {
                result = failure(e);
            }
            // The result is logged on the worker thread and held in a final local, so the posted
            // lambda can capture it.
            IabResult outcome = log(result);
            postResult(() -> listener.onQueryInventoryFinished(outcome, inventory));
        });
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // Wraps the single purchase in a one-element list and passes on results.get(0), the only
        // result there is.
        consumeAsync(Collections.singletonList(purchase), (purchases, results) -> listener.onConsumeFinished(purchase, results.get(0)));
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        runAsync(() -> {
            List<IabResult> results = new ArrayList<>();
            // Purchases are consumed one after another, each with its own try. A failure on one
            // does not stop the rest, so results holds one entry per purchase, in the same order.
            for (Purchase purchase : purchases) {
                try {
                    results.add(log(new IabResult(mService.consumePurchase(3, mPackage, purchase.getToken()), "consume " + purchase.getSku())));
                } catch (Exception e) {
                    results.add(log(failure(e)));
                }
            }
            postResult(() -> listener.onConsumeMultiFinished(purchases, results));
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        try {
            // getBuyIntent runs on the calling thread. A store error, or a null service before
            // setup, goes to the catch, which calls the listener at once with a null purchase.
            PendingIntent screen = check(mService.getBuyIntent(3, mPackage, sku, ITEM_TYPE_INAPP, "")).getParcelable(RESPONSE_BUY_INTENT);
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // Set only once the buy intent has been obtained; it stays true until
            // handleActivityResult clears it.
            mAsyncInProgress = true;
            activity.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            mAsyncInProgress = false;
            listener.onIabPurchaseFinished(log(failure(e)), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one that arrives with no pending listener, is
        // left to the caller, and false says it was not handled.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        mAsyncInProgress = false;
        // A null data intent is treated as empty, so its extras read as null and the response code
        // reads as 0.
        Intent answer = data == null ? new Intent() : data;
        String purchaseData = answer.getStringExtra("INAPP_PURCHASE_DATA");
        int response = answer.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        IabResult result;
        Purchase purchase = null;
        // The checks run in order: cancellation, then the store's response code, then parsing and
        // the signature check. For example, RESULT_OK with response 0, valid JSON and a signature
        // that does not verify gives IABHELPER_VERIFICATION_FAILED, and the parsed purchase is
        // still passed on.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "purchase screen cancelled");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "purchase refused");
        } else {
            try {
                purchase = new Purchase(purchaseData);
                // A result code other than RESULT_OK or RESULT_CANCELED also ends here as a
                // verification failure, even when the signature is good.
                result = resultCode == Activity.RESULT_OK && verifyPurchase(purchaseData, answer.getStringExtra("INAPP_DATA_SIGNATURE"))
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "purchased")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "signature check failed");
            } catch (Exception e) {
                result = failure(e);
            }
        }
        mPurchaseListener.onIabPurchaseFinished(log(result), purchase);
        return true;
    }

    /** True only when signature is the SHA1withRSA signature of data under the public key. */
    boolean verifyPurchase(String data, String signature) {
        try {
            // The public key is decoded and parsed again on every call, so a key that cannot be
            // read makes every purchase fail this check.
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            check.update(data.getBytes("UTF-8"));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false; // an empty or unreadable key or signature fails the check
        }
    }
}
