/*
 * Tests preGetToken, both through QPOneLogin and directly on OneLoginHelper, against the server
 * that FlowTestBase starts. It covers a success for each carrier's operator code, the error code
 * of each failed device check, a single report per flow, the timeout path and cancel. Results
 * arrive through a Printer, whose results list holds each callback as a status word, a space and
 * the JSON. json() strips the word before parsing. Every test relies on newApp having reset the
 * library's singletons first.
 */
package com.welronia.yp.onelogin;

import static com.welronia.yp.onelogin.example.OneLoginExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.listener.AbstractOneLoginListener;
import com.welronia.yp.onelogin.example.OneLoginExample;
import com.welronia.yp.onelogin.example.OneLoginExample.Printer;
import com.welronia.yp.onelogin.stub.StubServer;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class PreGetTokenTest extends FlowTestBase {

    /**
     * Parses the text after the first space, so "success {...}" becomes "{...}". With no space,
     * indexOf gives -1, the start index becomes 0 and the whole string is parsed.
     */
    private static JSONObject json(String result) throws Exception {
        return new JSONObject(result.substring(result.indexOf(' ') + 1));
    }

    @Test
    public void eachCarriersProviderPreFetchesTheMaskedNumber() throws Exception {
        // Each row pairs a SIM operator code with the operatorType that the success JSON must
        // carry: 46000 gives CM, 46001 gives CU and 46003 gives CT.
        String[][] sims = {{"46000", "CM"}, {"46001", "CU"}, {"46003", "CT"}};
        for (String[] sim : sims) {
            // Every carrier needs its own fresh singletons. newApp also sets the phone up as
            // 46003, so setUpPhone must run after it to put this row's code in place.
            newApp();
            OneLoginExample.setUpPhone(app, sim[0], PHONE);
            JSONObject result = json(preGetToken().results.get(1));
            assertEquals(sim[1], result.getString("operatorType"));
            assertEquals(32, result.getString("cid").length());
            // PHONE is 13912345678, so the masked form keeps its first three and last four digits:
            // 139, then ****, then 5678.
            assertEquals("139****5678", OneLoginHelper.with().getAuthConfig().getNumber());
            assertTrue(OneLoginHelper.with().isPreGetTokenSuccess());
            assertFalse(OneLoginHelper.with().isAccessCodeExpired());
        }
    }

    /**
     * Needs init to have succeeded already, or the answer would be need-init instead. Waits for
     * the first result, requires extra_status -4 and returns the errorCode string.
     */
    private String failedCode() throws Exception {
        Printer printer = new Printer("preGetToken");
        QPOneLogin.getInstance().preGetToken(printer);
        await(printer, 1);
        JSONObject result = json(printer.results.get(0));
        assertEquals(-4, result.getInt("extra_status"));
        return result.getString("errorCode");
    }

    @Test
    public void eachFailedCheckReachesOnFailWithItsCode() throws Exception {
        // init comes first so that each failure below comes from a device check and not from
        // missing init.
        init();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved so that it can be restored. Each condition is undone before
        // the next one is set, so exactly one check fails per call.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("-20201", failedCode());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("-20202", failedCode());
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);

        shadowOf(telephony).setDataEnabled(false);
        assertEquals("-20203", failedCode());
        shadowOf(telephony).setDataEnabled(true);

        // An empty operator code gives -20204. 31026, a code outside the three carriers, gives
        // -20205.
        shadowOf(telephony).setSimOperator("");
        assertEquals("-20204", failedCode());
        shadowOf(telephony).setSimOperator("31026");
        assertEquals("-20205", failedCode());

        shadowOf(telephony).setSimOperator("46003");
        // With the operator valid again, the API server is pointed at port 1 on localhost, where
        // the connection fails, and the answer is -20207.
        System.setProperty("onelogin.apiServer", "https://localhost:1");
        assertEquals("-20207", failedCode());
    }

    @Test
    public void eachFlowResultIsReportedOnce() throws Exception {
        init();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // The report count is taken before the flow because reports from earlier tests stay on the
        // shared server.
        final int before = stub.reports().size();
        assertEquals("-20202", failedCode());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stub.reports().size() > before;
            }
        });
        // After the first new report has arrived, half a second more gives any duplicate report
        // time to land. Only then is the exact count of before + 1 checked.
        idle();
        List<JSONObject> reports = stub.reports();
        assertEquals(before + 1, reports.size());
        assertEquals("-20202", reports.get(before).getString("code"));
        // Only the length of app_id is compared with the captcha id, not its value.
        assertEquals(StubServer.CAPTCHA_ID.length(), reports.get(before).getString("app_id").length());
    }

    @Test
    public void timeoutEndsTheFlowAndDropsTheLateResult() throws Exception {
        // The listener may add results from another thread while the test thread reads them, so a
        // copy-on-write list is used.
        final List<JSONObject> results = new CopyOnWriteArrayList<>();
        OneLoginHelper.with().init(app);
        // Calls the helper directly with a timeout argument of 1, so the flow times out before a
        // provider answers and the result carries -20206.
        OneLoginHelper.with().preGetToken("provider", 1, new AbstractOneLoginListener() {
            @Override
            public void onResult(JSONObject result) {
                results.add(result);
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        assertEquals("-20206", results.get(0).getString("errorCode"));
        // Two idle calls, about a second in all, give a late provider answer the chance to arrive.
        // The list must still hold only the timeout result.
        idle();
        idle();
        assertEquals(1, results.size());
        assertFalse(OneLoginHelper.with().isPreGetTokenSuccess());
    }

    @Test
    public void cancelStopsTheRunningFlow() throws Exception {
        Printer printer = init();
        QPOneLogin.getInstance().preGetToken(printer);
        // A non-null auth config shows that the flow has started, so cancel hits a running flow.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return OneLoginHelper.with().getAuthConfig() != null;
            }
        });
        QPOneLogin.getInstance().cancel();
        for (int i = 0; i < 4; i++) {
            idle();
        }
        // The printer already holds init's result at index 0, so a size of 1 means the cancelled
        // flow reported nothing.
        assertEquals(1, printer.results.size());
        assertFalse(OneLoginHelper.with().isPreGetTokenSuccess());
        // After cancel, a new preGetToken must still succeed. Its result is at index 1.
        QPOneLogin.getInstance().preGetToken(printer);
        await(printer, 2);
        assertTrue(printer.results.get(1), printer.results.get(1).startsWith("success"));
    }
}
