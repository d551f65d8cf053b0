/*
 * Tests the app's informational pages and helpers. These are the privacy dialog that must come
 * before a permission request, the stored language applied to a page's locale, WebActivity's
 * loading, link and error handling, and GuideHelper's spotlight steps. MoreAppActivity serves as a
 * plain host page. setUp points App.context at this run's application and resets SettingsStore and
 * LanguageManager, so each test rereads stored preferences.
 */
package com.solvavan.superrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import app.recorder.core.GuideHelper;
import app.recorder.core.PrivacyPolicyGate;
import app.recorder.main.language.LanguageManager;
import app.recorder.support.SettingsStore;

import com.liuyun.record.R;
import com.solvavan.superrecorder.App;

import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import lib.spotlight.Spotlight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        App.context = app;
        SettingsStore.instance = null;
        LanguageManager.instance = null;
    }

    @Test
    public void privacyGateHoldsThePermissionRequestUntilAgreedAndRemembersIt() {
        MoreAppActivity activity = Robolectric.buildActivity(MoreAppActivity.class).setup().get();
        // A one-element array lets the lambda count calls.
        int[] asked = {0};
        Runnable request = () -> {
            asked[0]++;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 2020);
        };
        PrivacyPolicyGate.showPrivacyIfNeeded(activity, request);
        shadowOf(Looper.getMainLooper()).idle();
        // While the dialog is showing, the request has not run and no permission has been asked
        // for.
        assertEquals(0, asked[0]);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Agreeing runs the held request once, and it asks with code 2020.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, asked[0]);
        assertEquals(2020, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The next start asks at once, with no second dialog.
        PrivacyPolicyGate.showPrivacyIfNeeded(activity, request);
        assertEquals(2, asked[0]);
        // Still only the first dialog has been shown: the agreement is stored, so the second call
        // runs the request directly.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void languageChoiceAppliesItsLocale() {
        LanguageManager manager = LanguageManager.getInstance(app);
        manager.loadLanguages();
        // The list starts with an entry whose id is −1.
        assertEquals(-1, LanguageManager.Language.getId(manager.languages[0]));
        for (LanguageManager.Language language : manager.languages) {
            if ("日本語".equals(language.name)) {
                // commit() writes synchronously, so the activity built next reads the chosen id.
                SettingsStore.getInstance().prefs.edit().putInt("app_language_id", language.id).commit();
            }
        }
        MoreAppActivity activity = Robolectric.buildActivity(MoreAppActivity.class).setup().get();
        // The page applies the stored language's locale, "ja".
        assertEquals("ja", activity.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void faqOpensTheAsset() throws Exception {
        String url = "file:///android_asset/ysxy56.txt";
        WebActivity.start(app, "FAQ", url, "");
        // WebActivity.start fires an intent from the application, which then builds the page.
        Intent intent = shadowOf(app).getNextStartedActivity();
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("FAQ", activity.getTitle().toString());
        // The asset loaded into the page exists and is not empty.
        try (InputStream in = activity.getAssets().open("ysxy56.txt")) {
            assertTrue(in.read() > 0);
        }
        // An https link stays in the view, while a market link is handed outside.
        assertFalse(activity.shouldOpenExternal("https://example.com/page"));
        assertTrue(activity.shouldOpenExternal("market://details?id=com.example.appone"));

        // An intent link reaches browsable pages only, whatever selector it carries.
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // The link's selector names this app's SettingActivity as its component. The started
        // intent still carries CATEGORY_BROWSABLE and has no selector.
        client.shouldOverrideUrlLoading(activity.webView, request("intent://page#Intent;scheme=https;SEL;component="
                + app.getPackageName() + "/" + SettingActivity.class.getName() + ";end", true));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(opened.getSelector());
        // A missing image leaves the page as it is; a page that fails says so.
        client.onReceivedError(activity.webView, request(url + "/a.png", false), null);
        assertNull(ShadowToast.getLatestToast());
        client.onReceivedError(activity.webView, request(url, true), null);
        assertEquals(app.getString(R.string.web_load_error), ShadowToast.getTextOfLatestToast());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request in which only the URL and the main-frame flag vary.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    @Test
    public void guideShowsOneStepPerFoundViewAndClearsItsKeyWhenTheStepEnds() {
        MoreAppActivity activity = Robolectric.buildActivity(MoreAppActivity.class).setup().get();
        GuideHelper helper = new GuideHelper(activity);
        HashMap<Integer, View> views = new HashMap<>();
        // R.id.web_view is not in this page's layout, so only two views are found and item 2 gets
        // no guide.
        int[] ids = {R.id.toolbar, R.id.rv_apps, R.id.web_view};
        for (int i = 0; i < ids.length; i++) {
            GuideHelper.GuideItem item = new GuideHelper.GuideItem();
            item.viewId = ids[i];
            item.prefKey = "step" + i;
            item.textRes = R.string.app_name;
            helper.items.add(item);
            View view = activity.findViewById(ids[i]);
            if (view != null) {
                views.put(ids[i], view);
            }
        }
        helper.showGuides(views);
        // Advancing the clock by 1 s lets a delayed show run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNull(helper.items.get(2).guide);
        Spotlight spotlight = helper.items.get(0).guide.spotlight;
        // The found steps share one Spotlight holding both targets.
        assertEquals(2, spotlight.targets.size());
        SharedPreferences prefs = activity.getSharedPreferences("guide_sp", Context.MODE_PRIVATE);
        View first = spotlight.view.getChildAt(0);
        // The first child of the spotlight view is the first target's overlay.
        assertSame(helper.items.get(0).guide.target.overlay, first);
        first.performClick();
        // Ending step 0 stores false under step0, and nothing is stored for step1 yet.
        assertFalse(prefs.getBoolean("step0", true));
        assertFalse(prefs.contains("step1"));

        spotlight.view.getChildAt(0).performClick();
        assertFalse(prefs.getBoolean("step1", true));
        // Ending the last step removes the spotlight view from its parent.
        assertNull(spotlight.view.getParent());
    }
}
