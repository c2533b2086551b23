package com.welrimex.massageself;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingStore;
import com.cynetix.framework.AmazonHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.function.BooleanSupplier;

import sns.SnsStandIn;

import static org.robolectric.Shadows.shadowOf;

/** The app's start in Robolectric: the stand-ins set up, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static StandInBillingStore registerStore() {
        Application app = RuntimeEnvironment.getApplication();
        // The catalog holds two product ids with their prices, which the store serves as SKU
        // details.
        StandInBillingStore store = new StandInBillingStore(app, Map.of("full_version", "4,99 €", "tip", "0,99 €"));
        // Robolectric hands this binder to any bindService call for that component, so the app
        // reaches the in-process store instead of the Play Store.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so this works only if the manifest
        // declares a launcher activity; setup() drives the activity through create, start and
        // resume.
        return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** Runs the main looper until done holds, for 5 s at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At 250 rounds of 20 ms the wait is capped near 5 s; if done never holds, the loop simply
        // ends and the test goes on without failing.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Running the main looper's pending tasks lets callbacks posted there run, so done can
            // become true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        registerStore();
        // This is set before launch(), so anything the activity reads at startup already points at
        // the loopback server.
        System.setProperty(AmazonHandler.ENDPOINT_PROPERTY, new SnsStandIn().url());
        MainActivity activity = launch();
        waitFor(() -> activity.mBilling.hasProductsInfo());
        for (int id : new int[] { R.id.subtitles, R.id.play, R.id.buy_unique, R.id.buy_consumable, R.id.status }) {
            TextView view = activity.findViewById(id);
            System.out.println(view.getClass().getSimpleName() + ": " + view.getText() + (id == R.id.subtitles ? " " + MainActivity.getSubtitlesEnabled() : ""));
        }
    }
}
