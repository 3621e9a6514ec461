/*
 * Sends two POST requests through SMTNetworkManager, one to an unknown path on the local backend
 * and one to a port with nothing listening. It checks that both end in onResponseFailure with
 * their HTTP code and API type, and that neither reaches onResponseSuccess.
 */
package com.pritanor.android.network;

import static org.junit.Assert.assertEquals;

import com.pritanor.android.SdkTestSupport;
import com.pritanor.android.network.models.SMTRequest;
import com.pritanor.android.network.models.SMTResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMTNetworkManagerTest {

    @Test
    public void failedRequestsReachOnResponseFailure() throws Exception {
        SdkTestSupport.freshSdk();
        List<String> outcomes = new ArrayList<>();
        SMTResponseListener listener = new SMTResponseListener() {
            @Override
            public void onResponseSuccess(SMTResponse response) {
                outcomes.add("success " + response.getHttpCode());
            }

            @Override
            public void onResponseFailure(SMTResponse response) {
                outcomes.add("failure " + response.getHttpCode() + " " + response.getSmtApiTypeID());
            }
        };
        SMTNetworkManager manager = SMTNetworkManager.Companion.getInstance(SMTRequestQueue.Companion.getInstance());
        // The local backend answers every path it has no route for with 404 "No such API". Nothing
        // listens on port 1, so that connection fails and is reported with HTTP code 0.
        for (String baseUrl : new String[]{"http://127.0.0.1:18090/", "http://127.0.0.1:1/"}) {
            manager.processRequest(new SMTRequest.Builder()
                    .setHttpMethod(SMTEnumHttpMethodType.POST)
                    .setBaseUrl(baseUrl)
                    .setEndPoint("no/such/api")
                    .setApiId(SMTRequest.SMTApiTypeID.ADD_TO_TEST_DEVICE)
                    .setResponseListener(listener)
                    .build());
        }
        // Waits for the queued requests to finish, so both outcomes are in the list before it is
        // checked. The expected order relies on the 404 reply arriving before the failed
        // connection is reported.
        SdkTestSupport.drainRequests();

        assertEquals(List.of("failure 404 ADD_TO_TEST_DEVICE", "failure 0 ADD_TO_TEST_DEVICE"), outcomes);
    }
}
