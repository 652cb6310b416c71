/*
 * Opens the auth page through preGetToken and requestToken and drives its views: the checkbox, the
 * login button, the privacy clause, a registered custom view, back, and dismissAuthActivity. The
 * token printer records each listener event as a string in events, so tests can assert their
 * order. Its results list holds the outcomes in arrival order, each a "success" or "fail" prefix
 * ahead of the JSON.
 */
package com.welronia.yp.onelogin;

import static com.welronia.yp.onelogin.example.OneLoginExample.await;
import static com.welronia.yp.onelogin.example.OneLoginExample.find;
import static com.welronia.yp.onelogin.example.OneLoginExample.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cmic.sso.sdk.AuthRegisterViewConfig;
import com.geetest.onelogin.activity.OneLoginActivity;
import com.geetest.onelogin.activity.OneLoginWebActivity;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.welronia.yp.onelogin.example.OneLoginExample;
import com.welronia.yp.onelogin.example.OneLoginExample.Printer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AuthPageTest extends FlowTestBase {
    private static final String PRIVACY_URL = "https://localhost/privacy";
    /**
     * Filled by the printer's event hooks in call order, and cleared for each SIM in the loop
     * test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Each hook records the event with its argument, and records an activity by its simple class
     * name.
     */
    private final Printer token = new Printer("requestToken") {
        @Override
        public void onPrivacyClick(String name, String url) {
            events.add("privacy " + name + " " + url);
        }

        @Override
        public void onPrivacyCheckBoxClick(boolean checked) {
            events.add("checkbox " + checked);
        }

        @Override
        public void onAuthWebActivityCreate(Activity activity) {
            events.add("web " + activity.getClass().getSimpleName());
        }

        @Override
        public void onAuthActivityCreate(Activity activity) {
            events.add("page " + activity.getClass().getSimpleName());
        }

        @Override
        public void onLoginButtonClick() {
            events.add("login");
        }
    };
    private Activity page;

    /**
     * Pre-fetches first, then requests the token, which opens the auth page.
     */
    private void openPage() throws Exception {
        preGetToken();
        requestToken();
    }

    private void requestToken() throws Exception {
        QPOneLogin.getInstance().requestToken(new OneLoginThemeConfig("Privacy Policy", PRIVACY_URL), token);
        page = startedActivity(app);
    }

    /**
     * Ticks the box and logs in; the printer's result number count must be a success.
     */
    private JSONObject tickAndLogin(int count) throws Exception {
        find(page, CheckBox.class).performClick();
        find(page, Button.class).performClick();
        await(token, count);
        String result = token.results.get(count - 1);
        assertTrue(result, result.startsWith("success"));
        // substring(8) skips the success prefix and the separator ahead of the JSON.
        return new JSONObject(result.substring(8));
    }

    @Test
    public void tickedLoginSubmitsEachCarriersTokenAndIsReportedOnce() throws Exception {
        // Each row pairs a SIM operator code with the operatorType that the result must carry.
        String[][] sims = {{"46007", "CM"}, {"46009", "CU"}, {"46011", "CT"}};
        for (int i = 0; i < sims.length; i++) {
            // Each SIM gets a new app, but the token printer keeps its results, so each pass adds
            // two: pass i gets results 2i+1 and 2i+2, for example 3 and 4 when i = 1.
            newApp();
            OneLoginExample.setUpPhone(app, sims[i][0], PHONE);
            events.clear();
            openPage();
            // The page shows the number with its middle four digits masked.
            assertEquals("139****5678", find(page, TextView.class).getText().toString());
            JSONObject result = tickAndLogin(2 * i + 1);
            assertEquals(sims[i][1], result.getString("operatorType"));
            assertEquals(32, result.getString("token").length());
            assertEquals(32, result.getString("cid").length());
            // There are no privacy or web events, since the clause is never clicked.
            assertEquals("[page OneLoginActivity, checkbox true, login]", events.toString());

            // Runs pending work so the token report has reached the stub.
            idle();
            int reported = 0;
            // Reports from other process ids, such as earlier passes, are skipped; only the token
            // success sends a report with code 200, while the pre-fetch success sends none.
            for (JSONObject report : stub.reports()) {
                if (report.getString("process_id").equals(result.getString("process_id"))) {
                    assertEquals("200", report.getString("code"));
                    reported++;
                }
            }
            assertEquals(1, reported);

            // The code that gave the token is spent: the next request pre-fetches a new one.
            QPOneLogin.getInstance().dismissAuthActivity();
            requestToken();
            // The second login in the same pass must bring a different token.
            assertNotEquals(result.getString("token"), tickAndLogin(2 * i + 2).getString("token"));
        }
    }

    @Test
    public void untickedLoginRequestsNothingAndSaysWhy() throws Exception {
        openPage();
        find(page, Button.class).performClick();
        idle();
        assertEquals("Please agree to Privacy Policy first", ShadowToast.getTextOfLatestToast());
        assertTrue(token.results.isEmpty());
        // The login event still fires, although no result comes and no checkbox event is recorded.
        assertEquals("[page OneLoginActivity, login]", events.toString());
    }

    @Test
    public void privacyClauseOpensItsPage() throws Exception {
        openPage();
        CheckBox box = find(page, CheckBox.class);
        ViewGroup layout = (ViewGroup) box.getParent();
        // The clause is the view right after the checkbox in the same parent.
        TextView clause = (TextView) layout.getChildAt(layout.indexOfChild(box) + 1);
        assertEquals("Privacy Policy", clause.getText().toString());
        clause.performClick();
        Activity web = startedActivity(app);
        assertTrue(web instanceof OneLoginWebActivity);
        // The web activity loaded the URL passed in through the theme config.
        assertEquals(PRIVACY_URL, shadowOf(find(web, WebView.class)).getLastLoadedUrl());
        assertEquals("[page OneLoginActivity, privacy Privacy Policy " + PRIVACY_URL + ", web OneLoginWebActivity]", events.toString());
    }

    @Test
    public void registeredViewShowsAndItsClickReachesTheApp() throws Exception {
        final List<Context> clicks = new ArrayList<>();
        TextView custom = new TextView(app);
        // A custom view is registered under the key other before the page opens.
        QPOneLogin.getInstance().addOneLoginRegisterViewConfig("other", new AuthRegisterViewConfig(custom, new AuthRegisterViewConfig.CustomInterface() {
            @Override
            public void onClick(Context context) {
                clicks.add(context);
            }
        }));
        openPage();
        // Sharing the page's decor view as its root shows that the view was added to the page.
        assertSame(page.getWindow().getDecorView(), custom.getRootView());
        custom.performClick();
        assertEquals(1, clicks.size());
        // The click callback receives the page itself as its context.
        assertSame(page, clicks.get(0));
    }

    @Test
    public void backFailsWithUserCancel() throws Exception {
        openPage();
        page.onBackPressed();
        await(token, 1);
        assertTrue(page.isFinishing());
        // -20301 is ErrorCode.USER_CANCEL, and substring(5) skips the fail prefix.
        assertEquals("-20301", new JSONObject(token.results.get(0).substring(5)).getString("errorCode"));
    }

    @Test
    public void dismissAuthActivityClosesThePage() throws Exception {
        openPage();
        // Dismissing closes the page without any result.
        QPOneLogin.getInstance().dismissAuthActivity();
        idle();
        assertTrue(page.isFinishing());
        assertTrue(token.results.isEmpty());
        requestToken();
        // The reopened page still gives no result until the user acts.
        assertTrue(token.results.toString(), token.results.isEmpty());
        assertTrue(page instanceof OneLoginActivity);
    }

    @Test
    public void refusedSubmitTokenFails() throws Exception {
        openPage();
        // Reflection reaches QPOneLogin's private provider field so the test can change its cid.
        Field provider = QPOneLogin.class.getDeclaredField("provider");
        provider.setAccessible(true);
        ((OneLoginProviderImpl) provider.get(QPOneLogin.getInstance())).cid = "unknown";
        find(page, CheckBox.class).performClick();
        find(page, Button.class).performClick();
        await(token, 1);
        assertTrue(token.results.get(0), token.results.get(0).startsWith("fail") && token.results.get(0).contains("40301"));
        // A refused submit fails with a result that mentions 40301, but the page stays open.
        assertFalse(page.isFinishing());
    }
}
