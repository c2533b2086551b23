/*
 * Robolectric tests for MessageReceivingService. An incoming message must become notification 1337
 * on the YMAA_notification channel, and opening it must lead to MainActivity. A new token must
 * create an SNS endpoint and subscribe it to each topic in aws_sns_topic_arn. The SNS requests go
 * to a local SNS object whose URL is set through AmazonHandler.ENDPOINT_PROPERTY before the token
 * arrives.
 */
package com.cynetix.framework;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.welrimex.massageself.MainActivity;
import com.welrimex.massageself.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sns.SnsStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageReceivingServiceTest {
    /**
     * A single created service serves every call within a test.
     */
    final MessageReceivingService service = Robolectric.buildService(MessageReceivingService.class).create().get();

    void assertShows(String title, String text, Bundle data) {
        service.onMessageReceived(new RemoteMessage(data));
        Notification shown = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1337);
        assertEquals("YMAA_notification", shown.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(title, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messagesBecomeNotifications() {
        // Each step adds keys to the same bundle, so the asserts show the order of precedence:
        // title and message override the default text, and the gcm.n keys override both.
        Bundle data = new Bundle();
        data.putString("default", "Default text");
        assertShows("Massage Self", "Default text", data);
        data.putString("title", "Data title");
        data.putString("message", "Data message");
        assertShows("Data title", "Data message", data);
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Title");
        data.putString("gcm.n.body", "Body");
        assertShows("Title", "Body", data);
    }

    @Test
    public void newTokenRegistersWithSns() throws Exception {
        SnsStandIn sns = new SnsStandIn();
        System.setProperty(AmazonHandler.ENDPOINT_PROPERTY, sns.url());
        // Runs any AsyncTask the service starts on the calling thread, so registration has
        // finished before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service.onNewToken("device-token");
        // The first endpoint ARN the SNS object hands out, ending in index 0.
        String endpoint = "arn:aws:sns:us-east-1:000000000000:endpoint/GCM/massageself/0";
        assertEquals(java.util.Map.of(endpoint, "device-token"), sns.endpoints);
        for (String topic : service.getResources().getStringArray(R.array.aws_sns_topic_arn)) {
            assertTrue(sns.subscriptions.keySet().stream().anyMatch(arn -> arn.startsWith(topic + ":") && sns.subscriptions.get(arn).equals(endpoint)));
        }
        // Every topic needs a subscription whose ARN starts with the topic ARN plus a colon and
        // whose endpoint is the new one, and the total must be two.
        assertEquals(2, sns.subscriptions.size());
        service.onNewToken(""); // refused by SNS: only logged
        // The endpoint count stays at one, so the empty token added no endpoint.
        assertEquals(1, sns.endpoints.size());
    }
}
