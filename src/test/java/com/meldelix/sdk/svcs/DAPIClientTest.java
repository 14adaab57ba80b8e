/*
 * Sends single calls through DAPIClient to the server started by StandIn and checks both signing
 * modes. One client signs with an app secret and the other with a user session. Each result
 * arrives in a StandIn.Answer, and the call text StandIn records shows which network id was sent.
 */
package com.meldelix.sdk.svcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldelix.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DAPIClientTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void appSignedCallOverHttpsReachesTheGateway() throws Exception {
        // With no session and an app secret set next, this call is app-signed, so its recorded
        // text ends in "sn=18" with no user part.
        DAPIClient client = new DAPIClient(RuntimeEnvironment.getApplication(), "80000009", null, "18");
        client.setAppSecret("s3cret");
        StandIn.Answer<DAPIResponse> answer = new StandIn.Answer<>();
        client.call("sgs.getBadgeCounter", "{\"caller_gameId\":\"80000009\"}", answer);

        DAPIResponse response = answer.await();
        assertTrue(response.toString(), response.isSuccess());
        assertEquals(3, response.getDataJSONObject().getInt("val"));
        StandIn.awaitCall("sgs.getBadgeCounter {\"caller_gameId\":\"80000009\"} sn=18", 1);
    }

    @Test
    public void userSignedCallOverHttpReachesTheGameHost() throws Exception {
        // This constructor form takes a base URL first. The session set on the next line makes the
        // call user-signed.
        DAPIClient client = new DAPIClient(RuntimeEnvironment.getApplication(), "http://api.gameco.example", "80000004", "1:77", "1");
        client.setSession("{\"user_id\":\"77\",\"access_token\":\"t\",\"oauth\":true}");
        StandIn.Answer<DAPIResponse> answer = new StandIn.Answer<>();
        client.call("sgs.getRequestCount", "{\"snId\":\"1\"}", answer);

        DAPIResponse response = answer.await();
        assertTrue(response.toString(), response.isSuccess());
        // The result nests its counter under "res", unlike the flat "val" of the app-signed call
        // above.
        assertEquals(5, response.getDataJSONObject().getJSONObject("res").getInt("t"));
    }
}
