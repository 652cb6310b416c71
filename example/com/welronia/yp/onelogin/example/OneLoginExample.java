/*
 * Runs QPOneLogin end to end under Robolectric. It fakes the SIM, mobile data and location, routes
 * HTTPS to a StubServer, then runs init, preGetToken, requestToken through the auth page and
 * requestSmsToken through the SMS page, in that order. Each step has its own Printer, and await
 * idles the main looper until that Printer holds enough results or 20 seconds pass. The pages the
 * library starts are built from their started intents and driven by clicking their views. The
 * finally block stops the stub and restores the default SSL factory even when a step times out.
 */
package com.welronia.yp.onelogin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cmic.sso.sdk.AuthRegisterViewConfig;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.welronia.yp.onelogin.QPOneLogin;
import com.welronia.yp.onelogin.R;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;
import com.welronia.yp.onelogin.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: a host app on a phone (under Robolectric) that calls QPOneLogin against the stub
 * server of stubs/. The SIM's operator code and line number come from -Dexample.sim and
 * -Dexample.phone.
 */
@RunWith(RobolectricTestRunner.class)
public class OneLoginExample {

    @Test
    public void run() throws Exception {
        String sim = System.getProperty("example.sim", "46003");
        String phone = System.getProperty("example.phone", "13912345678");
        Application app = RuntimeEnvironment.getApplication();
        // Runs before any login call, so the shadowed services already hold the SIM, data and
        // location state when the library first reads them.
        setUpPhone(app, sim, phone);
        // stub.smsCode(phone) later reads back the code the stub issued for this number.
        StubServer stub = startStub(app.getPackageName(), phone);
        try {
            QPOneLogin login = QPOneLogin.getInstance();
            Printer init = new Printer("1. init");
            login.init(app, StubServer.CAPTCHA_ID, init);
            // await with count 1 returns once either onSuccess or onFail has fired; a fail result
            // does not stop the run, it is only printed.
            await(init, 1);

            Printer preGetToken = new Printer("2. preGetToken");
            login.preGetToken(preGetToken);
            await(preGetToken, 1);

            Printer requestToken = new Printer("3. requestToken");
            TextView customView = new TextView(app);
            customView.setText("Other ways to log in");
            login.addOneLoginRegisterViewConfig("other_login", new AuthRegisterViewConfig(customView, new AuthRegisterViewConfig.CustomInterface() {
                @Override
                public void onClick(Context context) {
                    System.out.println("custom view clicked");
                }
            }));
            login.requestToken(new OneLoginThemeConfig("Privacy Policy", System.getProperty("onelogin.backend") + "privacy"), requestToken);
            // Under Robolectric a started activity is only recorded as an intent, so
            // startedActivity waits for that intent and creates the page itself.
            Activity authPage = startedActivity(app);
            System.out.println("auth page shows " + find(authPage, TextView.class).getText());
            // The box is checked before the button is clicked. The first CheckBox and Button in
            // the tree are the privacy box and the login button, and a login without the box
            // checked only shows a toast.
            find(authPage, CheckBox.class).performClick();
            find(authPage, Button.class).performClick();
            await(requestToken, 1);
            login.dismissAuthActivity();

            Printer sms = new Printer("4. requestSmsToken");
            login.requestSmsToken(sms);
            Activity smsPage = startedActivity(app);
            ((EditText) smsPage.findViewById(R.id.qp_phone_et)).setText(phone);
            smsPage.findViewById(R.id.qp_get_code_tv).performClick();
            // The same Printer collects both SMS results, so this waits for the first one and the
            // later await waits for a count of 2.
            await(sms, 1);
            String code = stub.smsCode(phone);
            System.out.println("SMS to " + phone + ": " + code);
            ((EditText) smsPage.findViewById(R.id.qp_code_et)).setText(code);
            smsPage.findViewById(R.id.qp_confirm_btn).performClick();
            await(sms, 2);
        } finally {
            stopStub(stub);
        }
    }

    /**
     * Network and mobile data on, a ready SIM with that operator code and line number, location
     * allowed with a last known fix.
     */
    public static void setUpPhone(Application app, String sim, String phone) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator(sim);
        shadowOf(telephony).setLine1Number(phone);
        shadowOf(telephony).setDataEnabled(true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled("network", true);
        Location fix = new Location("network");
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        shadowOf(locationManager).setLastKnownLocation("network", fix);
    }

    /**
     * Holds the factory in use before startStub so stopStub can put it back; it holds one value,
     * so starts and stops must pair one at a time.
     */
    private static SSLSocketFactory defaultFactory;

    /**
     * Starts the stub server, points the URL settings at it and trusts its certificate.
     */
    public static StubServer startStub(String packageName, String phone) throws Exception {
        StubServer stub = StubServer.start(packageName, phone);
        stub.useSettings();
        // Saved before the swap; from here on, every HttpsURLConnection in this JVM that has no
        // factory of its own uses the stub's.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.socketFactory());
        return stub;
    }

    public static void stopStub(StubServer stub) {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        stub.stop();
    }

    /**
     * The activity that the library started, created and shown.
     */
    public static Activity startedActivity(final Application app) throws Exception {
        // A one-element array lets the anonymous Callable hand back the intent it found, since
        // captured locals must be final.
        final Intent[] intent = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each found intent is
                // consumed; polling continues until one appears.
                intent[0] = shadowOf(app).getNextStartedActivity();
                return intent[0] != null;
            }
        });
        // The class name comes from the intent's component, so only an explicit intent can be
        // turned into a page here.
        Class<? extends Activity> type = Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so onCreate has built the
        // views before find walks them.
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    /**
     * The first view of that type on the page.
     */
    public static <T extends View> T find(Activity activity, Class<T> type) {
        // Breadth-first: the list doubles as a queue, and the index walks it while children are
        // appended at the end, so the view closest to the root wins. For example, a Button
        // directly under the decor view is found before one nested two groups deeper.
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (type.isInstance(view)) {
                return type.cast(view);
            }
            if (view instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
                    views.add(((ViewGroup) view).getChildAt(j));
                }
            }
        }
        return null;
    }

    /**
     * Idles the main looper, where the library posts its results, until done or 20 seconds.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no result in time");
            }
            // Each round idles the main looper so posted results run, then sleeps 20 ms so worker
            // threads, such as the one CtAuth starts, can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the printer holds that many results.
     */
    public static void await(final Printer printer, final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return printer.results.size() >= count;
            }
        });
    }

    /**
     * Prints each result as it arrives and keeps them, "success " or "fail " first.
     */
    public static class Printer extends AbsQPResultCallback {
        /**
         * Copy-on-write because callbacks may add from another thread while await reads the size
         * from the test thread.
         */
        public final List<String> results = new CopyOnWriteArrayList<>();
        private final String step;

        public Printer(String step) {
            this.step = step;
        }

        @Override
        public void onSuccess(String result) {
            System.out.println(step + " onSuccess " + result);
            results.add("success " + result);
        }

        @Override
        public void onFail(String result) {
            System.out.println(step + " onFail " + result);
            results.add("fail " + result);
        }
    }
}
