/*
 * Runs the account, billing and sign-in pages against a local account server. Each test points the
 * settings at a freshly started server and clears the settings, cloud service and billing
 * singletons. settle() waits for the cloud service's executor and then runs the main-thread
 * callbacks it posted, so assertions see finished requests. The tests cover having no account,
 * showing a balance and its bill rows, storing a token after sign-in, and where sign-in leads with
 * no balance or no account.
 */
package com.solvavan.superrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BillListAdapter;
import app.audio.file.RecordingMeta;
import app.common.billing.BillingHelper;
import app.core.StartupHelper;
import app.recognizer.CloudService;
import app.recorder.support.SettingsStore;
import app.server.AccountServer;

import com.liuyun.record.R;
import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.dao.data.SpeechOnlineHistory;
import com.superlab.billing.ProfessionalActivity;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import lib.billing.ProductDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private final AccountServer server = new AccountServer();

    @Before
    public void setUp() throws Exception {
        App.context = RuntimeEnvironment.getApplication();
        SettingsStore.instance = null;
        CloudService.instance = null;
        BillingHelper.instance = null;
        SettingsStore.getInstance().prefs.edit().putString("server_url", server.start()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Waits for the service's requests, then delivers their callbacks.
    private static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        CloudService.getInstance().executor.execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowValue(RecyclerView list, int row) {
        // Reads the value label of the row view at that child index, which matches the adapter
        // position while the list shows from its top.
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_value)).getText().toString();
    }

    @Test
    public void unpaidByDefaultAndPurchasePagesGrantNothing() throws Exception {
        CloudService service = CloudService.getInstance();
        settle();
        // With no saved sign-in, no account loads and the service is unavailable.
        assertNull(service.account);
        assertFalse(service.isAvailable());
        ProfessionalActivity pro = Robolectric.buildActivity(ProfessionalActivity.class).setup().get();
        // With no offers yet, the professional page shows its empty text.
        assertEquals(View.VISIBLE, pro.emptyText.getVisibility());

        ProductDetail packet = new ProductDetail();
        packet.amount = 30;
        packet.price = "$1.99";
        // An offer added to the billing helper before the packet page opens is listed as minutes
        // and price.
        BillingHelper.getInstance(pro).packetOffers.add(packet);
        PacketActivity packets = Robolectric.buildActivity(PacketActivity.class).setup().get();
        assertEquals("30 min  $1.99", ((TextView) packets.offerList.getChildAt(0)).getText().toString());
        // Opening the purchase pages grants neither an account nor a balance.
        assertNull(service.account);
        assertEquals(0, service.getBalance());
    }

    @Test
    public void accountShowsBalanceAndBothBillRows() throws Exception {
        server.createAccount("u1", "acc-1", 600000);
        SettingsStore.getInstance().saveOnlineAccount("u1", "tk0");
        CloudService service = CloudService.getInstance();
        settle();
        assertTrue(service.isAvailable());
        // A balance of 600000 ms shows as 10 min.
        assertEquals("10 min", service.getBalanceText().toString());

        // One 15 s chunk paid ahead, then the 9 s session ends.
        long[] granted = new long[1];
        // The first log, through its callback, reports the granted expiry, which is the whole
        // 600000 ms balance.
        service.sendDurationLog(new SpeechOnlineHistory("u1", "acc-1", "d", "1000", "1000_0", 1, 1000, 0),
                new CloudService.TimeCallback() {
                    public void onRemainingTime(long remaining) {
                    }

                    public void onSuccess(long expireMs) {
                        granted[0] = expireMs;
                    }

                    public void onFailure(long expireMs) {
                    }
                }, true);
        // The second log closes the session at 9000 ms. The balance drops by the 15000 ms chunk
        // paid ahead, not by 9000, so 600000 − 15000 = 585000.
        service.sendDurationLog(new SpeechOnlineHistory("u1", "acc-1", "d", "1000", "1000_0", 3, 2000, 9000), null, true);
        settle();
        assertEquals(600000, granted[0]);
        assertEquals(585000, service.getBalance());

        BillActivity bills = Robolectric.buildActivity(BillActivity.class).setup().get();
        settle();
        RecyclerView list = bills.findViewById(R.id.rv_bill);
        // A RecyclerView creates row views only when it is laid out, so it gets a fixed size
        // before any row is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        assertEquals("-15s", rowValue(list, 0));
        assertEquals("+10min", rowValue(list, 1));

        // A deduction with no sessions, bound to that recycled row, shows its own value.
        BillListAdapter adapter = (BillListAdapter) list.getAdapter();
        adapter.bills.records.set(0, new RecordingMeta(1, null, 30, 0, 0, new ArrayList<>()));
        adapter.onBindViewHolder((BillListAdapter.BillViewHolder) list.findViewHolderForAdapterPosition(0), 0);
        assertEquals("-30s", rowValue(list, 0));
    }

    private SignActivity signIn(String code) throws Exception {
        // A client id is set on the service before the page opens. The activity result is then
        // delivered directly with request code 768 and a server_auth_code extra.
        CloudService.getInstance().serverClientId = "client-id";
        SignActivity activity = Robolectric.buildActivity(SignActivity.class).setup().get();
        activity.onActivityResult(768, Activity.RESULT_OK, new Intent().putExtra("server_auth_code", code));
        settle();
        return activity;
    }

    @Test
    public void signInStoresToken() throws Exception {
        server.createAccount("u1", "acc-1", 600000);
        // The code c1 signs in as u1, whose account exists with a balance.
        server.signInCodes.put("c1", "u1");
        SignActivity activity = signIn("c1");
        Intent result = shadowOf(activity).getResultIntent();
        // Parsing the page's own result gives the same access token the service now holds, and the
        // settings keep both the id and the token.
        CloudService.TokenInfo token = SignActivity.parseSignResult(768, shadowOf(activity).getResultCode(), result);
        assertEquals(CloudService.getInstance().token.accessToken, token.accessToken);
        assertEquals("u1", SettingsStore.getInstance().getOnlineId());
        assertEquals(token.accessToken, SettingsStore.getInstance().getOnlineToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInAfterAStartReachesTheSignInRequest() throws Exception {
        server.serverClientId = "client-id";
        // Here only the server offers the client id, and a startup run comes before the page
        // opens; the page then stays open instead of finishing.
        new StartupHelper().start(Robolectric.buildActivity(Activity.class).setup().get(), false);
        settle();
        SignActivity activity = Robolectric.buildActivity(SignActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        // The page's confirm button, beside cancel.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tv_msg).getParent()).getChildAt(2);
        buttons.getChildAt(1).performClick();
        // The confirm button starts the sign-in for a result with request code 768, the same code
        // signIn() delivers.
        assertEquals(768, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void signInWithoutBalanceShowsBalanceDialogThenCloses() throws Exception {
        // With a zero balance, sign-in succeeds, but the page shows a dialog and finishes only
        // after that dialog is dismissed.
        server.createAccount("u1", "acc-1", 0);
        server.signInCodes.put("c1", "u1");
        SignActivity activity = signIn("c1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInWithoutAccountOpensProfessionalPage() throws Exception {
        // u2 has no account on the server, so sign-in opens the professional page, finishes, and
        // leaves no openId on the service.
        server.signInCodes.put("c2", "u2");
        SignActivity activity = signIn("c2");
        assertEquals(ProfessionalActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(CloudService.getInstance().openId);
    }
}
