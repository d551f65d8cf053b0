/*
 * Shows one text row per billing product. onCreate registers this page as the listener of the
 * shared BillingHelper and connects. When onProductsQueried arrives, it fills the list from either
 * the subscriptions or the packets, depending on the packets flag. onDestroy removes the listener
 * again.
 */
package com.superlab.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.liuyun.record.R;
import com.solvavan.superrecorder.activity.BaseActivity;

import app.common.billing.BillingHelper;
import app.recorder.core.AnalyticsTracker;
import lib.billing.BillingListener;
import lib.billing.ProductDetail;
import lib.billing.Purchase;

import java.util.List;

/**
 * Lists the subscriptions billing offers. Buying happens in the store; nothing is granted here.
 */
public class ProfessionalActivity extends BaseActivity implements BillingListener {
    // PacketActivity lists the minute packets instead.
    public boolean packets;
    public LinearLayout offerList;
    public TextView emptyText;

    /**
     * The helper takes any Activity as the starting context and opens this page with an explicit
     * intent.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ProfessionalActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers);
        offerList = (LinearLayout) findViewById(R.id.ll_offers);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        // packets has no initializer and defaults to false. It must be set before onCreate, e.g.
        // by a subclass's field initializer, for both the analytics call and the choice of list to
        // follow it.
        if (!packets) {
            AnalyticsTracker.getInstance().logViewPagePro();
        }
        BillingHelper helper = BillingHelper.getInstance(this);
        helper.setListener(this);
        helper.connect();
    }

    @Override
    protected void onDestroy() {
        // Takes the same shared helper as onCreate and removes this page as its listener before
        // the activity is torn down.
        BillingHelper.getInstance(this).removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onProductsQueried(List<ProductDetail> subscriptions, List<ProductDetail> packetList) {
        List<ProductDetail> offers = packets ? packetList : subscriptions;
        String unit = getString(packets ? R.string.minutes : R.string.period_units);
        // Old rows are removed first, so a repeated query replaces the list instead of adding to
        // it.
        offerList.removeAllViews();
        // The empty text shows only when the chosen list has no items; the other list is ignored
        // either way.
        emptyText.setVisibility(offers.isEmpty() ? View.VISIBLE : View.GONE);
        for (ProductDetail item : offers) {
            TextView view = new TextView(this);
            // E.g. amount 12 and price "9.99" give "12 ", the unit string, then two spaces and
            // "9.99".
            view.setText(item.amount + " " + unit + "  " + item.price);
            offerList.addView(view);
        }
    }

    @Override
    public void onPurchased(Purchase purchase) {
    }

    @Override
    public void onPurchasesQueried(List<Purchase> subscriptions, List<Purchase> packets) {
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> subscriptions, List<Purchase> packets) {
    }
}
