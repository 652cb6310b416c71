/*
 * Each case makes the stub or the host property fail the gateway call, runs preGetToken, and reads
 * the metadata of the -40301 failure that reaches the app. The last case calls
 * CtHttpClient.request directly against an unreachable host and checks which call combinations set
 * ipRequestFailed.
 */
package cn.com.chinatelecom.account.api.http;

import static com.welronia.yp.onelogin.example.OneLoginExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronia.yp.onelogin.FlowTestBase;
import com.welronia.yp.onelogin.QPOneLogin;
import com.welronia.yp.onelogin.example.OneLoginExample.Printer;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The Telecom gateway's failures, through preGetToken on a Telecom SIM, and CtHttpClient's rules.
 */
public class CtHttpClientTest extends FlowTestBase {

    /**
     * Waits for two printer results; the second must be the failed pre-fetch, and substring(5)
     * cuts the five characters ahead of its JSON.
     */
    private JSONObject failedMetadata() throws Exception {
        Printer printer = init();
        QPOneLogin.getInstance().preGetToken(printer);
        await(printer, 2);
        JSONObject result = new JSONObject(printer.results.get(1).substring(5));
        assertEquals("-40301", result.getString("errorCode"));
        return result.getJSONObject("metadata");
    }

    @Test
    public void gatewayErrorStatusFails80002() throws Exception {
        stub.setGatewayFault("status");
        JSONObject metadata = failedMetadata();
        assertEquals(80002, metadata.getInt("result"));
        // The message ends with the step name and the 500 status.
        assertTrue(metadata.getString("msg"), metadata.getString("msg").endsWith("-preLogin-code : 500"));
    }

    @Test
    public void moreThanTenRedirectsFail80001() throws Exception {
        stub.setGatewayFault("loop");
        JSONObject metadata = failedMetadata();
        assertEquals(80001, metadata.getInt("result"));
        assertTrue(metadata.getString("msg"), metadata.getString("msg").endsWith("Redirect more than 10 times"));
    }

    @Test
    public void unreachableGatewayFails80007() throws Exception {
        // Port 1 on localhost serves as a host that nothing answers on, so the connection fails.
        System.setProperty("ctauth.host", "localhost:1");
        assertEquals(80007, failedMetadata().getInt("result"));
    }

    @Test
    public void onlyAFailedRequestByIpIsFlaggedForTheRetryByHost() {
        System.setProperty("ctauth.host", "localhost:1");
        String url = "https://localhost:1/preLogin";
        // All three calls use the same unreachable URL and change only the label and the last two
        // flags; only the first combination sets ipRequestFailed.
        assertTrue(CtHttpClient.request(app, url, "appId=a", null, null, true, 0, "preLogin", "r1", true, false).ipRequestFailed);
        assertFalse(CtHttpClient.request(app, url, "appId=a", null, null, true, 0, "preLogin", "r2", true, true).ipRequestFailed);
        // The third call fails too but is not flagged, and its data carries the 80007 code
        // instead.
        HttpResult byHost = CtHttpClient.request(app, url, "appId=a", null, null, true, 0, "preLogin", "r3", false, false);
        assertFalse(byHost.ipRequestFailed);
        assertTrue(byHost.data, byHost.data.contains("80007"));
    }
}
