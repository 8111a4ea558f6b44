/*
 * Sends two posts through HttpPostAsyncTask to GatewayStandIn's register path. The one with a body
 * must come back as a parsed UserCredentials. The one with a null body must fail with
 * IllegalArgumentException, get no status and never reach the gateway.
 */
package com.qualetra.sdk.restclient;

import static com.qualetra.sdk.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualetra.sdk.TestHost.Answer;
import com.qualetra.sdk.gateway.GatewayStandIn;
import com.qualetra.sdk.incubationplugin.UserCredentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpPostAsyncTaskTest {
    @Test
    public void aJsonAnswerComesBackTypedAndANullBodyFails() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn();
        Answer<UserCredentials> typed = new Answer<>();
        Answer<UserCredentials> noBody = new Answer<>();
        new HttpPostAsyncTask<>(Map.of("appVersion", "1.0"), typed, UserCredentials.class).execute(gateway.getUrl() + "/game1/users/register");
        new HttpPostAsyncTask<>(null, noBody, UserCredentials.class).execute(gateway.getUrl() + "/game1/users/register");
        await(() -> typed.status != null && noBody.failure != null);
        gateway.stop();

        assertEquals(200, (int) typed.status);
        // The session id comes from UUID.randomUUID().toString() in GatewayStandIn, which is
        // always 36 characters in canonical form.
        assertEquals(36, typed.result.getSessionId().length());
        assertTrue(noBody.failure instanceof IllegalArgumentException);
        assertNull(noBody.status);
        // Only the typed post was logged by the gateway, so the null-body task failed before it
        // sent anything.
        assertEquals(1, gateway.requests.size());
    }
}
