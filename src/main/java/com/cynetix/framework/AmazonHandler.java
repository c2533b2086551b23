package com.cynetix.framework;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;

/** Registers a push token with SNS: an endpoint under the application, subscribed to every topic. */
public class AmazonHandler {
    /** A system property that, when set, points the SNS client at another endpoint URL. */
    public static final String ENDPOINT_PROPERTY = "sns.endpoint";

    final AmazonSNSClient mClient;
    final String mApplicationArn;
    final String[] mTopicArns;

    public AmazonHandler(Context context, String accessKey, String secretKey, String applicationArn, String[] topicArns) {
        mClient = new AmazonSNSClient(new BasicAWSCredentials(accessKey, secretKey));
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint != null) {
            mClient.setEndpoint(endpoint);
        }
        mApplicationArn = applicationArn;
        mTopicArns = topicArns;
    }

    public void registerWithSNS(String token) {
        String endpointArn = mClient.createPlatformEndpoint(new CreatePlatformEndpointRequest()
                .withPlatformApplicationArn(mApplicationArn).withToken(token)).getEndpointArn();
        for (String topicArn : mTopicArns) {
            mClient.subscribe(topicArn, "application", endpointArn);
        }
    }
}
