/*
 * Shows the VIP purchase screen and the user's subscription status, using VpnData.user each time
 * the fragment resumes. Tapping a plan passes the product id stored in that layout's tag to
 * VipActivity.purchaseSku as a "subs" purchase, and tapping restore opens AccountInfoActivity.
 * updateViewState picks one of four states: no user, a live or auto-renewing subscription, an
 * unexpired non-subscription VIP, or an expired account. Each state shows either the plan list or
 * the status panel.
 */
package co.dalnomex.hotvpn.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.activity.AccountInfoActivity;
import co.dalnomex.hotvpn.activity.VipActivity;
import co.dalnomex.hotvpn.util.AccountStorage;
import co.dalnomex.libopenvpn.business.model.UserInfo;
import co.dalnomex.libopenvpn.business.model.VpnData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VipPlanFragment extends Fragment {
    private VipActivity activity;
    private View planView;

    private FrameLayout subLayout;
    private TextView subTitleView;
    private TextView subInfoView;
    private View vipGuideLayout;
    private View divideLineView;
    private View vipInfoLayout;
    private View _12monthLayout;
    private View _6monthLayout;
    private View _1monthLayout;

    /**
     * Static, so the month names and order come from the default locale at the time the class is
     * loaded, not the locale at the time of display. The pattern gives text such as "Mar 5, 2025".
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root
        // view. The view is kept in planView for the title lookups in updateViewState.
        planView = inflater.inflate(R.layout.fragment_vip_plan, null);
        return planView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _1monthLayout = view.findViewById(R.id._1monthLayout);
        _1monthLayout.setOnClickListener(planClickListener);
        // Each plan layout's tag is the product id passed to purchaseSku. These ids must match
        // the ones compared in updateViewState.
        _1monthLayout.setTag("vip_1_month1");
        _12monthLayout = view.findViewById(R.id._12monthLayout);
        _12monthLayout.setOnClickListener(planClickListener);
        _12monthLayout.setTag("vip_12_months12");
        _6monthLayout = view.findViewById(R.id._6monthLayout);
        _6monthLayout.setOnClickListener(planClickListener);
        _6monthLayout.setTag("vip_6_months6");
        View restoreLayout = view.findViewById(R.id.restorePurchaseLayout);
        restoreLayout.setOnClickListener(planClickListener);

        subLayout = view.findViewById(R.id.subLayout);
        subTitleView = view.findViewById(R.id.sub_title_textview);
        subInfoView = view.findViewById(R.id.sub_info_textview);
        vipGuideLayout = view.findViewById(R.id.vipGuideLayout);
        divideLineView = view.findViewById(R.id.divideLineView);
        vipInfoLayout = view.findViewById(R.id.vipInfoLayout);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means this fragment can only be hosted by VipActivity, which also provides
        // purchaseSku and the strings.
        activity = (VipActivity) getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private View.OnClickListener planClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Restore and the three plans share one listener. Every view except restore must carry
            // a tag, or toString would fail on null.
            if (v.getId() == R.id.restorePurchaseLayout) {
                Intent intent = new Intent(activity, AccountInfoActivity.class);
                activity.startActivity(intent);
            } else {
                // the plan layouts carry their product id as tag
                String sku = v.getTag().toString();
                activity.purchaseSku(sku, "subs");
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        updateViewState();
    }

    /**
     * Must run after onViewCreated, since it writes to the views found there; onResume is its only
     * caller.
     */
    private void updateViewState() {
        UserInfo userInfo = VpnData.user;
        if (userInfo == null) {
            _12monthLayout.setVisibility(View.VISIBLE);
            _6monthLayout.setVisibility(View.VISIBLE);
            _1monthLayout.setVisibility(View.VISIBLE);
            divideLineView.setVisibility(View.VISIBLE);
            vipInfoLayout.setVisibility(View.GONE);
            vipGuideLayout.setVisibility(View.GONE);
            subLayout.setVisibility(View.GONE);
            return;
        }

        // Only subscriptions count toward dueTime; for a non-subscription VIP it is 0, so that
        // user reaches the second branch through vipExpire.
        long dueTime = userInfo.isSubscribe ? userInfo.vipExpire : 0L;

        // Subscribed state: the status panel replaces the plan list. Its product name is matched
        // against the same ids the plan tags use, with a generic monthly name as fallback.
        if (dueTime > System.currentTimeMillis() || userInfo.autoRenew) {
            subLayout.setVisibility(View.VISIBLE);

            String productName;
            if (TextUtils.equals(userInfo.lastProduct, "vip_12_months12")) {
                productName = activity.getString(R.string.vip_12month_plan);
            } else if (TextUtils.equals(userInfo.lastProduct, "vip_6_months6")) {
                productName = activity.getString(R.string.vip_6month_plan);
            } else if (TextUtils.equals(userInfo.lastProduct, "vip_1_month1")) {
                productName = activity.getString(R.string.vip_1month_plan);
            } else {
                productName = activity.getString(R.string.vip_monthly_plan);
            }

            // Auto-renew shows the next billing date in bold. The span runs from where the
            // formatted date first appears to the end of the string, so any text after the date in
            // the resource is bolded as well.
            if (userInfo.autoRenew) {
                subTitleView.setText(R.string.text_auto_renewal_is_on);
                String dateText = dateFormat.format(new Date(dueTime));
                String fullText = activity.getString(R.string.next_billing_date_info, dateText);
                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                SpannableStringBuilder builder = new SpannableStringBuilder(fullText);
                builder.setSpan(styleSpan, fullText.indexOf(dateText), fullText.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                subInfoView.setText(builder);
            } else {
                subTitleView.setText(R.string.text_auto_renewal_is_off);
                String remaining = AccountStorage.formatRemaining(activity, dueTime);
                String fullText = activity.getString(R.string.vip_days_left, productName, remaining);
                subInfoView.setText(fullText);
            }

            vipGuideLayout.setVisibility(View.VISIBLE);
            vipInfoLayout.setVisibility(View.GONE);
            _12monthLayout.setVisibility(View.GONE);
            _6monthLayout.setVisibility(View.GONE);
            _1monthLayout.setVisibility(View.GONE);
            divideLineView.setVisibility(View.GONE);
        } else if (userInfo.vipExpire > System.currentTimeMillis()) {
            subLayout.setVisibility(View.VISIBLE);
            vipGuideLayout.setVisibility(View.VISIBLE);
            vipInfoLayout.setVisibility(View.GONE);
            _12monthLayout.setVisibility(View.GONE);
            _6monthLayout.setVisibility(View.GONE);
            _1monthLayout.setVisibility(View.GONE);
            divideLineView.setVisibility(View.GONE);

            String remaining = AccountStorage.formatRemaining(activity, userInfo.vipExpire);
            String productName;
            if (TextUtils.equals(userInfo.lastProduct, "vip_12_month")) {
                productName = activity.getString(R.string.vip_12month_plan);
            } else if (TextUtils.equals(userInfo.lastProduct, "vip_6_month")) {
                productName = activity.getString(R.string.vip_6month_plan);
            } else {
                productName = activity.getString(R.string.vip_1month_plan);
            }
            String fullText = activity.getString(R.string.vip_days_left, productName, remaining);
            subInfoView.setText(null);
            subTitleView.setText(fullText);
        } else {
            subLayout.setVisibility(View.GONE);
            _12monthLayout.setVisibility(View.VISIBLE);
            _6monthLayout.setVisibility(View.VISIBLE);
            _1monthLayout.setVisibility(View.VISIBLE);
            divideLineView.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(userInfo.lastProduct)) {
                vipGuideLayout.setVisibility(View.VISIBLE);
                vipInfoLayout.setVisibility(View.GONE);
            } else {
                vipGuideLayout.setVisibility(View.GONE);
                vipInfoLayout.setVisibility(View.VISIBLE);

                if (TextUtils.equals(userInfo.lastProduct, "vip_12_month")
                        || TextUtils.equals(userInfo.lastProduct, "vip_12_months12")) {
                    ((TextView) planView.findViewById(R.id.vipTitleTextView))
                            .setText(getString(R.string.vip_12month_plan));
                } else if (TextUtils.equals(userInfo.lastProduct, "vip_6_month")
                        || TextUtils.equals(userInfo.lastProduct, "vip_6_months6")) {
                    ((TextView) planView.findViewById(R.id.vipTitleTextView))
                            .setText(getString(R.string.vip_6month_plan));
                } else {
                    ((TextView) planView.findViewById(R.id.vipTitleTextView))
                            .setText(getString(R.string.vip_1month_plan));
                    }

                ((TextView) planView.findViewById(R.id.vipInfoTextView))
                        .setText(activity.getString(R.string.subscription_expire_tip));
            }
        }
    }
}
