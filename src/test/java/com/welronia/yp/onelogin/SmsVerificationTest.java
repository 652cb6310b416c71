/*
 * Drives the SMS verification screen that requestSmsToken opens. openScreen runs init, makes the
 * request and finds the started activity and its four views. sendCode then types the phone number
 * and taps get code. The sms printer collects the results in order: the first from sending the
 * code, the second from confirm or back. The tests cover a successful login, a retry with the
 * server's clock, a wrong code, the rules that enable the buttons, and back press with lifecycle
 * callbacks.
 */
package com.welronia.yp.onelogin;

import static com.welronia.yp.onelogin.example.OneLoginExample.await;
import static com.welronia.yp.onelogin.example.OneLoginExample.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welronia.yp.onelogin.example.OneLoginExample.Printer;
import com.welronia.yp.onelogin.stub.StubServer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class SmsVerificationTest extends FlowTestBase {
    /**
     * These fields are set by openScreen, so every test calls it before touching them.
     */
    private Printer sms;
    private Activity screen;
    private EditText phone;
    private EditText code;
    private TextView getCode;
    private Button confirm;

    private void openScreen() throws Exception {
        init();
        sms = new Printer("sms");
        QPOneLogin.getInstance().requestSmsToken(sms);
        screen = startedActivity(app);
        phone = (EditText) screen.findViewById(R.id.qp_phone_et);
        code = (EditText) screen.findViewById(R.id.qp_code_et);
        getCode = (TextView) screen.findViewById(R.id.qp_get_code_tv);
        confirm = (Button) screen.findViewById(R.id.qp_confirm_btn);
    }

    private void sendCode() throws Exception {
        phone.setText(PHONE);
        getCode.performClick();
        // Waits only for the first result, which is the answer to the code request.
        await(sms, 1);
    }

    @Test
    public void codeSentToThePhoneLogsIn() throws Exception {
        openScreen();
        sendCode();
        assertTrue(sms.results.get(0), sms.results.get(0).startsWith("success"));
        // After the code is sent, get code shows a 60-second countdown and is disabled.
        assertEquals("Resend in 60s", getCode.getText().toString());
        assertFalse(getCode.isEnabled());

        // Types the code that the server issued for this phone, so confirm should succeed.
        code.setText(stub.smsCode(PHONE));
        confirm.performClick();
        await(sms, 2);
        // On success, the message is "verified" and the screen finishes itself.
        assertEquals("verified", new JSONObject(sms.results.get(1).substring(8)).getString("msg"));
        assertTrue(screen.isFinishing());
    }

    /**
     * Instrumented, SmsVerifyCallback reads Robolectric's clock, which is not today's: the stub
     * answers 40020 with its Date, and the retry with that time gets the code.
     */
    @Test
    @Config(instrumentedPackages = "com.welronia.yp.onelogin.SmsVerifyCallback")
    public void phoneClockElsewhereIsRetriedWithServerTime() throws Exception {
        openScreen();
        sendCode();
        assertTrue(sms.results.get(0), sms.results.get(0).startsWith("success"));
        // A 32-character cid in the first result shows that the retry with the server's time was
        // accepted.
        assertEquals(32, new JSONObject(sms.results.get(0).substring(8)).getString("cid").length());
    }

    @Test
    public void wrongCodeFailsAndTheScreenStays() throws Exception {
        openScreen();
        sendCode();
        String right = stub.smsCode(PHONE);
        // Picks a code that is sure to differ from the issued one: if the right code is 000000,
        // the test uses 111111.
        code.setText(right.equals("000000") ? "111111" : "000000");
        confirm.performClick();
        await(sms, 2);
        // A wrong code is answered with 40302 and the screen stays open for another try.
        assertTrue(sms.results.get(1), sms.results.get(1).startsWith("fail") && sms.results.get(1).contains("40302"));
        assertFalse(screen.isFinishing());
    }

    /**
     * Get code needs exactly the 11 characters of a phone number, and confirm needs a 4-character
     * code as well as a valid phone. Shortening the phone to 10 characters disables both buttons
     * again.
     */
    @Test
    public void getCodeNeedsElevenCharactersAndConfirmAFourCharacterCode() throws Exception {
        openScreen();
        phone.setText("1391234567");
        assertFalse(getCode.isEnabled());
        phone.setText(PHONE);
        assertTrue(getCode.isEnabled());
        code.setText("123");
        assertFalse(confirm.isEnabled());
        code.setText("1234");
        assertTrue(confirm.isEnabled());
        phone.setText("1391234567");
        assertFalse(confirm.isEnabled());
        assertFalse(getCode.isEnabled());
    }

    @Test
    public void backReportsUserCancelAndLifecycleCallbacksSeeTheScreen() throws Exception {
        final List<String> events = new ArrayList<>();
        // A dynamic proxy stands in for the callbacks and records the name of each method called.
        // Returning null is enough because every method on this interface returns void. It is
        // registered before openScreen so that it sees the screen being created.
        QPOneLogin.getInstance().registerSmsAuthActivityLifecycleCallback((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        events.add(method.getName());
                        return null;
                    }
                }));
        openScreen();
        screen.onBackPressed();
        // Back reports a user cancel, status 1001, as the first and only sms result.
        assertEquals(1001, new JSONObject(sms.results.get(0).substring(5)).getInt("status"));
        assertTrue(screen.isFinishing());
        // Only the create, start and resume events have been delivered at this point, even though
        // the screen is already finishing.
        assertEquals(Arrays.asList("onActivityCreated", "onActivityStarted", "onActivityResumed"), events);
    }
}
