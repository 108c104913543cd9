/*
 * Premium plan screen that hosts the plan fragment and, on every resume, refreshes its title,
 * options menu and billing agent from the current VIP state. A purchase goes through only when a
 * billing agent exists and reports billing as available; the click is then logged with the SIM
 * country and the SKU.
 */
package co.dalnomex.hotvpn.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import co.dalnomex.util.AppInfo;
import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.billing.BillingAgent;
import co.dalnomex.hotvpn.util.AccountStorage;
import co.dalnomex.hotvpn.util.ToastUtil;
import co.dalnomex.hotvpn.fragment.VipPlanFragment;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

public class VipActivity extends BaseActivity {
    /**
     * Stays null for a VIP user with no pending order, and then purchaseSku does nothing.
     */
    private BillingAgent billingAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new VipPlanFragment(), "vip_plan").commitAllowingStateLoss();
    }

    private void initBillingAgent() {
        // 如果有没有 consume 的订单未处理，则强制初始化 billing agent.
        if (billingAgent == null && (BillingAgent.hasOrderPendingConsumed(this) || !VpnData.isVipUser())) {
            billingAgent = BillingAgent.getInstance(this);
        }
    }

    /**
     * 根据sku执行购买操作
     *
     * @param sku sku
     */
    public void purchaseSku(String sku, String accountId) {
        // With no agent nothing happens and no message is shown; with billing unavailable a toast
        // is shown instead.
        if (billingAgent != null) {
            if (billingAgent.isBillingAvailable(this)) {
                billingAgent.launchPurchase(sku, accountId);

                Map<String, String> map = new HashMap<>();
                map.put("country", AppInfo.getSimCountryCode(this));
                map.put("sku_id", sku);
                StatAgent.logEventWithMap(this, "vip_purchase_click_hot", map);
            } else {
                ToastUtil.show(this, R.string.billing_service_unavailable);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            try {
                // Any exception from back navigation is ignored, and the item still counts as
                // handled.
                onBackPressed();
            } catch (Exception e) {
            }
            return true;
        } else if (item.getItemId() == R.id.action_vip_faq) {
            AccountStorage.openVipFaq(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vpn_vip, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The FAQ item is shown only to VIP users.
        if (VpnData.isVipUser()) {
            menu.findItem(R.id.action_vip_faq).setVisible(true);
        } else {
            menu.findItem(R.id.action_vip_faq).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume but creates the agent at most once.
        initBillingAgent();

        // Makes onPrepareOptionsMenu run again, so the FAQ item follows a VIP state that may have
        // changed while paused.
        invalidateOptionsMenu();

        if (VpnData.isVipUser()) {
            setTitle(R.string.my_plan);
        } else {
            setTitle(R.string.go_premium);
        }
    }
}
