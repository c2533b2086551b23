/*
 * Wires the main screen to the billing wrapper. onCreate registers each product id with
 * InAppBillingV3, passing true only for the first, gives each a buy button and then calls init.
 * The lifecycle methods and onActivityResult pass their calls on to the wrapper. It reports back
 * through onTransactionComplete and onInAppDetailsFetched, which write the status text and the
 * button labels. play opens the video screen with the link, the subtitles file name and, when a
 * local copy exists, that copy's path.
 */
package com.welrimex.massageself;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cynetix.framework.InAppBillingV3;

import java.io.File;

/** The main screen: subtitles switch, Play, a buy button per product, the last transaction's outcome. */
public class MainActivity extends Activity {
    /**
     * Set in onCreate and read by the static getSubtitlesEnabled, so other screens can read the
     * checkbox; it is null until the first onCreate.
     */
    public static MainActivity CurrentInstance;

    public enum TransactionState { Success, Failed, Restored, NotReady }

    /**
     * Button i belongs to mProductIds[i], so both arrays must keep the same order and length.
     */
    static final int[] BUY_BUTTONS = { R.id.buy_unique, R.id.buy_consumable };
    String[] mProductIds;
    public InAppBillingV3 mBilling;

    public static boolean getSubtitlesEnabled() {
        // Returns false while no instance exists, instead of failing on null.
        return CurrentInstance != null && ((CheckBox) CurrentInstance.findViewById(R.id.subtitles)).isChecked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrentInstance = this;
        setContentView(R.layout.main);
        findViewById(R.id.play).setOnClickListener(view -> play());

        mProductIds = new String[] { getString(R.string.unique_product_id), getString(R.string.consumable_product_id) };
        mBilling = new InAppBillingV3(getString(R.string.billing_public_key), this);
        for (int i = 0; i < mProductIds.length; i++) {
            // Held in a final local so that each click listener captures its own id.
            final String productId = mProductIds[i];
            mBilling.addInAppProductId(productId, i == 0);
            findViewById(BUY_BUTTONS[i]).setOnClickListener(view -> mBilling.addInappBuyRequest(productId));
        }
        mBilling.init();
    }

    void play() {
        String link = getString(R.string.video_link);
        Intent intent = new Intent(this, VideoViewActivity.class)
                .putExtra("video_link", link)
                .putExtra("subtitles_file", getString(R.string.subtitles_file));
        // A downloaded copy is kept in the app's files under the link's last path segment.
        File file = new File(getFilesDir(), Uri.parse(link).getLastPathSegment());
        // Only an existing file adds video_file; otherwise the video screen gets just the link.
        if (file.exists()) {
            intent.putExtra("video_file", file.getPath());
        }
        startActivity(intent);
    }

    public void onTransactionComplete(String productId, TransactionState state) {
        ((TextView) findViewById(R.id.status)).setText(productId + ": " + state);
    }

    public void onInAppDetailsFetched() {
        for (int i = 0; i < mProductIds.length; i++) {
            String price = mBilling.getProductPrice(mProductIds[i]);
            // A null price leaves the button's text unchanged.
            if (price != null) {
                ((Button) findViewById(BUY_BUTTONS[i])).setText(mProductIds[i] + " " + price);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mBilling.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Product info is requested on every resume, so the prices are fetched again whenever the
        // screen comes back.
        mBilling.fetchProductsInfo();
    }

    @Override
    protected void onStop() {
        mBilling.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mBilling.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mBilling.onActivityResult(requestCode, resultCode, data);
    }
}
