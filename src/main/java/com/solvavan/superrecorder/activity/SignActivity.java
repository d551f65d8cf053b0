/*
 * Runs a sign-in screen that gets a Google server auth code through GoogleSignHelper and trades it
 * for a cloud access token. A caller starts it with startSign, confirm launches the sign-in
 * intent, onActivityResult passes that result to the helper, and the helper's listener calls
 * CloudService.updateToken. On success the token and expiry time go back to the caller as the
 * activity result, which parseSignResult turns into a TokenInfo. Request code 768 is used both for
 * this screen and for the inner sign-in intent.
 */
package com.solvavan.superrecorder.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import app.util.ViewUtils;

import com.liuyun.record.R;
import com.superlab.billing.ProfessionalActivity;

import app.recorder.main.core.UpgradeHelper;
import app.recognizer.CloudService;
import app.dialog.BaseDialog;
import app.dialog.InsufficientBalanceDialog;
import app.support.signin.GoogleSignHelper;

import java.util.ArrayList;

public class SignActivity extends BaseActivity {

    public GoogleSignHelper signClient;
    public View progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sign);

        String serverClientId = CloudService.getInstance().serverClientId;
        // Without a server client id, sign-in cannot start. The config refresh is requested, the
        // screen closes and an oauth-failed toast is shown.
        if (TextUtils.isEmpty(serverClientId)) {
            UpgradeHelper.refreshConfig();
            finish();
            Log.e("STT_ERR", "serverClientId is empty");
            ViewUtils.showToast(R.string.oauth_failed);
            return;
        }
        int type = getIntent().getIntExtra("sign_type", 0);
        // Sign type 1 replaces the prompt with the pro-upgrade text; any other value keeps the
        // layout's default text.
        if (type == 1) {
            ((TextView) findViewById(R.id.tv_msg)).setText(R.string.upgrade_pro_sign_tip);
        }
        progressView = findViewById(R.id.progressBar);
        if (signClient == null) {
            CloudService cloudService = CloudService.getInstance();
            boolean isError = false;
            // The resign flag is used once: it is passed to the helper as isError and reset, so
            // the next sign-in is not flagged.
            if (cloudService.resignRequired) {
                isError = true;
                cloudService.resignRequired = false;
            }
            signClient = new GoogleSignHelper(this, serverClientId, isError);
            signClient.listener = new GoogleSignHelper.SignListener() {
                @Override
                public void onSigned(String authCode) {
                    CloudService.getInstance().updateToken(authCode, new CloudService.TokenCallback() {
                        @Override
                        public void onFail(int code) {
                            // Code 2016 shows InsufficientBalanceDialog and finishes only when
                            // that dialog is dismissed. It returns early, so no failure toast is
                            // shown.
                            if (code == 2016) {
                                BaseDialog dialog = new InsufficientBalanceDialog(SignActivity.this);
                                DialogInterface.OnDismissListener listener = dialog1 -> finish();
                                if (dialog.dismissListeners == null) {
                                    dialog.dismissListeners = new ArrayList<>();
                                }
                                dialog.dismissListeners.add(listener);
                                dialog.show();
                                trackDialog(dialog.dialog);
                                return;
                            } else if (code == 2005) {
                                ProfessionalActivity.start(SignActivity.this);
                            }
                            finish();
                            ViewUtils.showToast(R.string.oauth_failed);
                            Log.e("STT_ERR", "onUpdateTokenFail");
                        }

                        @Override
                        public void onSuccess(CloudService.TokenInfo info) {
                            // The extras keys "token" and "expiredTime" must match what
                            // parseSignResult reads.
                            Intent result = new Intent();
                            result.putExtra("token", info.accessToken);
                            result.putExtra("expiredTime", info.expirationTime);
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    });
                }
            };
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GoogleSignHelper client = signClient;
        if (client != null) {
            // Every activity result is passed to the helper along with its request code.
            client.handleResult(requestCode, data);
        }
    }

    public void cancel(View view) {
        finish();
    }

    public void confirm(View view) {
        // Shows progress, clears the message and removes the clicked button's sibling views so the
        // choice cannot be made twice. signClient must already exist, which onCreate ensures
        // unless it finished early.
        progressView.setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tv_msg)).setText("");
        ((ViewGroup) view.getParent()).removeAllViews();
        GoogleSignHelper client = signClient;
        Intent signInIntent = client.signInClient.getSignInIntent();
        client.activity.startActivityForResult(signInIntent, 768);
    }

    public static CloudService.TokenInfo parseSignResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 768) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    CloudService.TokenInfo info = new CloudService.TokenInfo();
                    info.accessToken = data.getStringExtra("token");
                    info.expirationTime = data.getLongExtra("expiredTime", 0L);
                    // A TokenInfo is returned only with a token and an expiry later than now in
                    // epoch milliseconds. A missing expiry reads as 0 and so gives null.
                    if (info.accessToken != null && info.expirationTime > System.currentTimeMillis()) {
                        // 有效的
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The caller receives the result in its own onActivityResult with request code 768 and can
     * pass it to parseSignResult.
     */
    public static void startSign(Activity activity, int type) {
        Intent intent = new Intent(activity, SignActivity.class);
        intent.putExtra("sign_type", type);
        activity.startActivityForResult(intent, 768);
    }
}
