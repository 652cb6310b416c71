/*
 * Runs a login screen that takes a phone number and an SMS code and works with QPOneLogin. The
 * get-code link requests a code and stores the returned cid, and the confirm button submits that
 * cid with the typed code. The results of both requests, and a cancel on back press, are reported
 * through QPOneLogin's smsCallback, and a successful login closes the screen. The countDown field
 * is shared by the 60-second resend timer and the phone-field watcher, where the value 60 means no
 * countdown is running. Lifecycle events are also forwarded to QPOneLogin's smsLifecycleCallbacks
 * when they are set.
 */
package com.welronia.yp.onelogin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welronia.yp.onelogin.callback.QPResultCallback;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityYunpianSMSVerification extends Activity {

    /**
     * Seconds left before another code can be requested; 60 also marks that no countdown is
     * running, and CountDownTask resets the value to 60 when it reaches 0.
     */
    int countDown = 60;
    /**
     * Created on the first get-code click and reused afterwards; onDestroy removes it from the
     * view's message queue.
     */
    CountDownTask countDownTask;
    TextView getCodeTextView;
    EditText codeEditText;
    EditText phoneEditText;
    /**
     * Set only when a send-code request succeeds, so until then confirm passes null to login.
     */
    String cid;
    Button confirmButton;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yp_activity_sms_veryfication);
        findViewById(R.id.qp_back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //修改状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar colour needs API 21 and dark status icons need API 23, so older devices
            // keep the default bar.
            Window statusWindow = getWindow();
            statusWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            statusWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            statusWindow.setStatusBarColor(getResources().getColor(R.color.qp_white_color));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        // Read once here and null-checked in every lifecycle override; when it is null, no
        // lifecycle events are forwarded.
        lifecycleCallbacks = QPOneLogin.getInstance().smsLifecycleCallbacks;
        phoneEditText = (EditText) findViewById(R.id.qp_phone_et);
        codeEditText = (EditText) findViewById(R.id.qp_code_et);
        confirmButton = (Button) findViewById(R.id.qp_confirm_btn);
        getCodeTextView = (TextView) findViewById(R.id.qp_get_code_tv);

        final View rootView = findViewById(R.id.root);   //Window根布局
        //当软键盘弹起时，把输入框顶上去
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                Window window = ActivityYunpianSMSVerification.this.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(r); //r中保存软键盘顶部距离屏幕顶部的高度px
                int screenHeight = window.getDecorView().getHeight();  //整个屏幕的高度px
                // This reduces to confirmButton.getBottom() - r.bottom, the distance the button
                // sits below the visible frame. Example: with a button bottom of 1500 and a
                // visible frame bottom of 1200 the result is 300; at density 3.0 the margin is
                // (int)(105 + 0.5) = 105, so the root scrolls up 405px.
                int keyboardHeight = screenHeight - r.bottom - (screenHeight - confirmButton.getBottom());
                if (keyboardHeight > 0) {  //keyboardHeight>0说明软键盘弹出，不同手机大于0的值不一样
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int margin = (int) (35 * dm.density + 0.5F);  //35dp对应的像素
                    // scrollTo is absolute, so repeated layout passes don't add up; any
                    // non-positive height puts the root back at 0.
                    rootView.scrollTo(0, keyboardHeight + margin);
                } else {
                    rootView.scrollTo(0, 0);
                }
            }
        });

        // The get-code link starts disabled because the phone field starts empty.
        setGetCodeButtonInactive();
        //注册输入框监听
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever cid the last successful send-code stored; on failure the screen
                // stays open for another try.
                QPOneLogin.getInstance().login(cid, codeEditText.getText().toString(), new QPResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        QPOneLogin.getInstance().smsCallback.onSuccess(result);
                        // Closes with finish() rather than onBackPressed(), so no cancel (status
                        // 1001) is reported after a success.
                        finish();
                    }

                    @Override
                    public void onFail(String result) {
                        QPOneLogin.getInstance().smsCallback.onFail(result);
                    }
                });
            }
        });
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Confirm is enabled only for an 11-character phone and a code of at least 4
                // characters; the code watcher applies the same rule, so the button state is the
                // same whichever field changed last.
                boolean active = isPhoneNumberValid(phoneEditText.getText()) && !TextUtils.isEmpty(codeEditText.getText()) && codeEditText.getText().toString().length() >= 4;
                if (active) {
                    confirmButton.setEnabled(true);
                    confirmButton.setBackgroundResource(R.drawable.qp_confirm_active_bg);
                } else {
                    confirmButton.setEnabled(false);
                    confirmButton.setBackgroundResource(R.drawable.qp_confirm_in_active_bg);
                }
                if (isPhoneNumberValid(editable)) {
                    //变为可用
                    if (countDown == 60 && isPhoneNumberValid(phoneEditText.getText())) {
                        getCodeTextView.setEnabled(true);
                        getCodeTextView.setText(R.string.qp_get_verification);
                        getCodeTextView.setTextColor(getResources().getColor(R.color.qp_text_active_color));
                    }
                } else {
                    // An invalid number disables the link even during a countdown; the countdown
                    // keeps ticking and re-enables the link at 0 only if the number is valid
                    // again.
                    setGetCodeButtonInactive();
                }
            }
        });
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Only the confirm button is updated here, because the get-code link depends on
                // the phone number alone.
                boolean active = isPhoneNumberValid(phoneEditText.getText()) && !TextUtils.isEmpty(codeEditText.getText()) && codeEditText.getText().toString().length() >= 4;
                if (active) {
                    confirmButton.setEnabled(true);
                    confirmButton.setBackgroundResource(R.drawable.qp_confirm_active_bg);
                } else {
                    confirmButton.setEnabled(false);
                    confirmButton.setBackgroundResource(R.drawable.qp_confirm_in_active_bg);
                }
            }
        });

        getCodeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (countDownTask == null) {
                    countDownTask = new CountDownTask();
                }
                // Disabling the link before posting the task means it receives no further clicks,
                // so a second copy of the task is not queued while one is counting.
                setGetCodeButtonInactive();
                // post() runs the first tick right away on the UI thread, so 60 is shown before
                // any decrement.
                getCodeTextView.post(countDownTask);
                //发送请求
                QPOneLogin.getInstance().getSendCode(phoneEditText.getText().toString(), new QPResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // optString gives an empty string, not null, when the response has no
                            // cid.
                            cid = new JSONObject(result).optString("cid");
                            QPOneLogin.getInstance().smsCallback.onSuccess(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed JSON is reported as a failure, and cid keeps its previous
                            // value.
                            QPOneLogin.getInstance().smsCallback.onFail(e.toString());
                        }
                    }

                    @Override
                    public void onFail(String result) {
                        QPOneLogin.getInstance().smsCallback.onFail(result);
                    }
                });
            }
        });
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityCreated(this, savedInstanceState);
        }
    }

    void setGetCodeButtonInactive() {
        // Changes only colour and enabled state; the link's text is left as it is.
        getCodeTextView.setTextColor(getResources().getColor(R.color.qp_text_inactive_color));
        getCodeTextView.setEnabled(false);
    }

    static boolean isPhoneNumberValid(Editable editable) {
        // Checks only length, so any 11 characters pass whether or not they are digits; null or
        // empty text fails.
        if (TextUtils.isEmpty(editable) || editable.toString().length() != 11) {
            return false;
        } else return true;

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 点击空白处，隐藏键盘
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (codeEditText != null && phoneEditText != null) {
                hideKeyboardIfOutside(event, codeEditText);
                hideKeyboardIfOutside(event, phoneEditText);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void hideKeyboardIfOutside(MotionEvent event, EditText input) {
        // getLocationInWindow returns window coordinates, which match the activity-level event's
        // getX()/getY(); the bounds test is strict, so a touch exactly on an edge counts as
        // outside.
        int[] l = {0, 0};
        input.getLocationInWindow(l);
        int left = l[0],
                top = l[1],
                bottom = top + input.getHeight(),
                right = left + input.getWidth();
        boolean isClickInside = event.getX() > left && event.getX() < right
                && event.getY() > top && event.getY() < bottom;
        if (!isClickInside) {
            input.clearFocus();
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityStarted(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityPaused(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityStopped(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivitySaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getCodeTextView != null && countDownTask != null) {
            // Removing the pending tick keeps CountDownTask from updating views after the activity
            // is destroyed.
            getCodeTextView.removeCallbacks(countDownTask);
        }
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.onActivityDestroyed(this);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first, then the cancel is reported to smsCallback as status
        // 1001; the back icon set up in onCreate also comes through here.
        super.onBackPressed();
        JSONObject result = new JSONObject();
        try {
            result.put("status", 1001);
            result.put("msg", "User cancels login");
            QPOneLogin.getInstance().smsCallback.onFail(result.toString());
        } catch (JSONException e) {

        }
    }


    /**
     * Each tick shows the current value and reposts itself a second later after decrementing.
     * Example: the first tick shows 60 and leaves 59; the tick that shows 0 comes about 60 seconds
     * after the click, resets countDown to 60 and restores the default text.
     */
    final class CountDownTask implements Runnable {
        @Override
        public void run() {
            String format = getResources().getString(R.string.qp_get_verification_count_down);
            getCodeTextView.setText(String.format(Locale.getDefault(), format, countDown));
            // Keeps the link disabled on every tick, including the last one, before the phone
            // check below decides whether to enable it.
            setGetCodeButtonInactive();
            if (countDown == 0) {
                countDown = 60;
                getCodeTextView.setText(R.string.qp_get_verification);
                //变为可用
                if (countDown == 60 && isPhoneNumberValid(phoneEditText.getText())) {
                    getCodeTextView.setEnabled(true);
                    getCodeTextView.setText(R.string.qp_get_verification);
                    getCodeTextView.setTextColor(getResources().getColor(R.color.qp_text_active_color));
                }
            } else {
                // Decrements only while above 0, so countDown never goes below 0.
                countDown--;
                getCodeTextView.postDelayed(this, 1000);
            }

        }
    }
}
