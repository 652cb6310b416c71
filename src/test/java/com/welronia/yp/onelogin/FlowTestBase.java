package com.welronia.yp.onelogin;

import static com.welronia.yp.onelogin.example.OneLoginExample.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cmic.sso.sdk.AuthnHelper;
import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.utils.CallbackManager;
import com.unicom.xiaowo.login.UniAuthHelper;
import com.welronia.yp.onelogin.example.OneLoginExample;
import com.welronia.yp.onelogin.example.OneLoginExample.Printer;
import com.welronia.yp.onelogin.stub.StubServer;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A phone with a Telecom SIM and the stub server; each test starts with the library's singletons
 * new, as in a freshly started app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FlowTestBase {
    public static final String PHONE = "13912345678";
    protected static StubServer stub;
    protected Application app;

    @AfterClass
    public static void stopStub() {
        OneLoginExample.stopStub(stub);
        stub = null;
    }

    @Before
    public void newApp() throws Exception {
        clear(QPOneLogin.class, null, "instance");
        clear(PrefsStore.class, null, "instance");
        clear(UniAuthHelper.class, null, "instance");
        clear(AuthnHelper.class, null, "instance");
        clear(OneLoginHelper.class, OneLoginHelper.with(), "config");
        OneLoginHelper.with().getRegisterViewConfigs().clear();
        CallbackManager.getInstance().setCallback(null);
        OneLoginHttpClient.commonHeaders = null;
        QPOneLogin.logEnabled = false;
        // Started inside the first test, where the TLS providers of the tests are in place.
        if (stub == null) {
            stub = OneLoginExample.startStub("com.welronia.yp.onelogin", PHONE);
        }
        stub.useSettings();
        stub.setGatewayFault(null);
        app = RuntimeEnvironment.getApplication();
        OneLoginExample.setUpPhone(app, "46003", PHONE);
    }

    /**
     * Lets the library's threads and main-thread posts run for half a second.
     */
    protected static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static void clear(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, null);
    }

    /**
     * init with the registered captcha id; its result is the printer's first.
     */
    protected Printer init() throws Exception {
        Printer printer = new Printer("init");
        QPOneLogin.getInstance().init(app, StubServer.CAPTCHA_ID, printer);
        await(printer, 1);
        return printer;
    }

    /**
     * init, then preGetToken; both must succeed.
     */
    protected Printer preGetToken() throws Exception {
        Printer printer = init();
        QPOneLogin.getInstance().preGetToken(printer);
        await(printer, 2);
        assertTrue(printer.results.toString(), printer.results.get(1).startsWith("success"));
        return printer;
    }
}
