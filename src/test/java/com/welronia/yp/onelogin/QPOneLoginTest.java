/*
 * Tests QPOneLogin's init and its guards on later calls: two overlapping inits that share one
 * answer, the headers sent to the start endpoint, the provider app id cached in PrefsStore and
 * reused, an unknown captcha id, calls made before init, busy answers and the daily log file.
 */
package com.welronia.yp.onelogin;

import static com.welronia.yp.onelogin.example.OneLoginExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.welronia.yp.onelogin.example.OneLoginExample.Printer;
import com.welronia.yp.onelogin.stub.StubServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class QPOneLoginTest extends FlowTestBase {

    @Test
    public void initStartsSessionWithRealHeadersAndCachesProviderAppId() throws Exception {
        // A second init while the first still fetches gets the same answer.
        Printer printer = new Printer("init");
        // Both inits are started before either one can finish, and they share a printer, so two
        // results are awaited.
        QPOneLogin.getInstance().init(app, StubServer.CAPTCHA_ID, printer);
        QPOneLogin.getInstance().init(app, StubServer.CAPTCHA_ID, printer);
        await(printer, 2);
        assertEquals(printer.results.get(0), printer.results.get(1));
        // substring(8) skips the "success " prefix, which is eight characters long.
        assertEquals(200, new JSONObject(printer.results.get(0).substring(8)).getInt("status"));

        Map<String, String> headers = stub.headers("/api/oneget/start");
        assertTrue(headers.get("User-Agent"), headers.get("User-Agent").startsWith("Mozilla/5.0 (Linux; Android 15; "));
        assertTrue(headers.get("User-Agent").endsWith("/ExampleOneLoginSDK/v1.0.5"));
        String appInfo = headers.get("x-app-info");
        // x-app-info must carry the captcha id and the same client id that was sent in the
        // x-client-id header.
        assertTrue(appInfo, appInfo.startsWith("captchaId=" + StubServer.CAPTCHA_ID + ";clientId=" + headers.get("x-client-id") + ";"));
        // The phone model is built from the device values that Robolectric reports.
        assertTrue(appInfo, appInfo.contains(";sdkVersion=v1.0.5;") && appInfo.endsWith(";phoneModel=robolectric robolectric robolectric;"));
        assertFalse(PrefsStore.getInstance(app).getAppId().isEmpty());

        // The provider app id is fresh, so init answers at once without the backend.
        QPOneLogin.getInstance().init(app, StubServer.CAPTCHA_ID, printer);
        // No await comes before this check, so the third result must have been delivered
        // synchronously from the cached app id.
        assertEquals(3, printer.results.size());
    }

    @Test
    public void unknownCaptchaIdFailsInitAndLaterCalls() throws Exception {
        Printer printer = new Printer("init");
        QPOneLogin.getInstance().init(app, "unknown", printer);
        await(printer, 1);
        // The server rejects the unknown id with 40300, and init reports fail.
        assertTrue(printer.results.get(0), printer.results.get(0).startsWith("fail") && printer.results.get(0).contains("40300"));

        QPOneLogin.getInstance().preGetToken(printer);
        await(printer, 2);
        // substring(5) skips "fail ". After a failed init, later calls answer with status -3.
        assertEquals(-3, new JSONObject(printer.results.get(1).substring(5)).getInt("status"));
    }

    @Test
    public void callsBeforeInitAnswerNeedInit() throws Exception {
        Printer printer = new Printer("preGetToken");
        QPOneLogin.getInstance().preGetToken(printer);
        // No await is needed here because the need-init answer is delivered synchronously, with
        // this exact JSON.
        assertEquals("fail {\"msg\":\"need init first\",\"status\":-2}", printer.results.get(0));
    }

    @Test
    public void secondCallWhileOneRunsAnswersBusy() throws Exception {
        init();
        Printer first = new Printer("first");
        Printer second = new Printer("second");
        QPOneLogin.getInstance().preGetToken(first);
        QPOneLogin.getInstance().preGetToken(second);
        // The second preGetToken is answered at once with status -6 while the first is still
        // running.
        assertEquals(-6, new JSONObject(second.results.get(0).substring(5)).getInt("status"));
        await(first, 1);
        assertTrue(first.results.get(0).startsWith("success"));

        QPOneLogin.getInstance().requestToken(new OneLoginThemeConfig("Privacy", "https://localhost/p"), first);
        QPOneLogin.getInstance().requestToken(new OneLoginThemeConfig("Privacy", "https://localhost/p"), second);
        // second.results already holds its preGetToken busy answer at index 0, so the requestToken
        // busy answer is at index 1.
        assertEquals("fail {\"msg\":\"requestToken busy\",\"status\":-6,\"errorCode\":-6}", second.results.get(1));
    }

    @Test
    public void setLogEnableWritesTheDaysLogFile() throws Exception {
        QPOneLogin.getInstance().setLogEnable(true);
        preGetToken();
        // The log file is named after today's date as yyyy-MM-dd.txt, inside the external files
        // directory "welronia_log".
        File log = new File(app.getExternalFilesDir("welronia_log"), new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        String text = new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text, text.startsWith("preGetToken start "));
        assertTrue(text, text.contains("preGetToken result = "));
    }
}
