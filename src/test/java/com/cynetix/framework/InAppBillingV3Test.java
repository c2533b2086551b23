/*
 * Robolectric tests that drive MainActivity's buttons and activity results through InAppBillingV3
 * and then check the status and button texts. Start.registerStore supplies a store for the billing
 * service to bind to; without it, buying reports NotReady. The store's purchases carry no
 * signature that the key verifies, so the tests reach the success paths by calling the wrapper's
 * listeners directly.
 */
package com.cynetix.framework;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingStore;
import com.cynetix.framework.util.IabResult;
import com.cynetix.framework.util.Inventory;
import com.cynetix.framework.util.Purchase;
import com.welrimex.massageself.MainActivity;
import com.welrimex.massageself.R;
import com.welrimex.massageself.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingV3Test {
    /**
     * Purchase JSON with the two keys that Purchase reads; the token is the same as the product
     * id.
     */
    static final String UNIQUE = "{\"productId\":\"full_version\",\"purchaseToken\":\"full_version\"}";
    static final String CONSUMABLE = "{\"productId\":\"tip\",\"purchaseToken\":\"tip\"}";

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pricesAndBuysThroughTheStore() throws Exception {
        Start.registerStore();
        MainActivity activity = Start.launch();
        // Waits until the wrapper reports product info, then fetches again and waits for a price
        // to reach the button label, which contains a space only once onInAppDetailsFetched has
        // added one.
        Start.waitFor(() -> activity.mBilling.hasProductsInfo());
        activity.mBilling.fetchProductsInfo();
        Start.waitFor(() -> text(activity, R.id.buy_unique).contains(" "));
        assertEquals("full_version 4,99 €", text(activity, R.id.buy_unique));
        assertEquals("tip 0,99 €", text(activity, R.id.buy_consumable));

        activity.findViewById(R.id.buy_unique).performClick();
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        // A cancelled purchase screen leaves the status empty, so a cancellation is not reported
        // as a transaction.
        shadowOf(activity).callOnActivityResult(InAppBillingV3.RC_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals("", text(activity, R.id.status));

        activity.findViewById(R.id.buy_unique).performClick();
        Intent answer = new Intent().putExtra("INAPP_PURCHASE_DATA", UNIQUE).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        // The signature in this answer fails verifyPurchase, so the purchase ends as Failed.
        shadowOf(activity).callOnActivityResult(InAppBillingV3.RC_REQUEST, Activity.RESULT_OK, answer);
        assertEquals("full_version: Failed", text(activity, R.id.status));
    }

    @Test
    public void buyWithNoStoreIsNotReady() {
        MainActivity activity = Start.launch();
        activity.findViewById(R.id.buy_consumable).performClick();
        assertEquals("tip: NotReady", text(activity, R.id.status));
    }

    @Test
    public void verifiedPurchasesAndRestore() throws Exception {
        StandInBillingStore store = Start.registerStore();
        store.own("full_version");
        store.own("tip");
        MainActivity activity = Start.launch();
        InAppBillingV3 billing = activity.mBilling;
        Start.waitFor(() -> billing.hasProductsInfo());
        // The store cannot sign: what it owns is left out, neither restored nor consumed.
        assertEquals("", text(activity, R.id.status));
        assertTrue(store.owns("tip"));

        // Behind the signature check.
        billing.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, ""), new Purchase(UNIQUE));
        assertEquals("full_version: Success", text(activity, R.id.status));
        billing.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, ""), new Purchase(CONSUMABLE));
        // The unique product's Success shows at once, but the consumable's shows only after an
        // asynchronous consume, hence the wait; the store then no longer owns it.
        Start.waitFor(() -> text(activity, R.id.status).startsWith("tip"));
        assertEquals("tip: Success", text(activity, R.id.status));
        assertFalse(store.owns("tip"));

        store.own("tip");
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase(UNIQUE));
        inventory.addPurchase(new Purchase(CONSUMABLE));
        // An inventory with both products reports each as Restored: the unique one at once, and
        // the consumable after its consume removes it from the store.
        billing.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, ""), inventory);
        assertEquals("full_version: Restored", text(activity, R.id.status));
        Start.waitFor(() -> text(activity, R.id.status).startsWith("tip"));
        assertEquals("tip: Restored", text(activity, R.id.status));
        assertFalse(store.owns("tip"));
    }
}
