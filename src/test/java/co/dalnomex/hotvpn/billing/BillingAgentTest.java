package co.dalnomex.hotvpn.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.activity.VipActivity;
import co.dalnomex.hotvpn.application.App;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.net.UserSessionUpdater;

import com.android.billingclient.api.BillingClient;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plan purchases on the VIP screen through BillingAgent, the Play Billing stand-in and the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingAgentTest {
    @After
    public void tearDown() {
        BillingClient.answerPaid = false;
    }

    @Test
    public void paidPlanIsVerifiedAndPlanScreenShowsSubscription() {
        App app = (App) RuntimeEnvironment.getApplication();
        VpnData.user = null;
        Host.startBackend();
        app.acceptGdpr();
        assertTrue(Host.waitFor(() -> VpnData.user != null && !UserSessionUpdater.isRunning(), 10000));
        ActivityController<VipActivity> screen = Robolectric.buildActivity(VipActivity.class).setup();
        Host.pump();

        // The store answers unpaid: the user stays free and nothing is pending.
        screen.get().findViewById(R.id._12monthLayout).performClick();
        Host.pump();
        assertFalse(VpnData.isVipUser());
        assertFalse(BillingAgent.hasOrderPendingConsumed(app));

        // Paid, but the backend refuses the receipt (session unknown): the order stays pending.
        String session = VpnData.user.session;
        VpnData.user.session = "unknown";
        BillingClient.answerPaid = true;
        screen.get().findViewById(R.id._12monthLayout).performClick();
        Host.waitFor(() -> false, 1500);
        assertTrue(BillingAgent.hasOrderPendingConsumed(app));
        assertFalse(VpnData.isVipUser());

        // The next attach sends it again; verified, the user is VIP and the order consumed.
        VpnData.user.session = session;
        BillingAgent.attach(screen.get());
        assertTrue(Host.waitFor(() -> VpnData.isVipUser() && !BillingAgent.hasOrderPendingConsumed(app), 10000));
        Host.pump();
        VipActivity vip = screen.get();
        assertEquals("vip_12_months12", VpnData.user.lastProduct);
        assertEquals(View.VISIBLE, vip.findViewById(R.id.subLayout).getVisibility());
        assertEquals(View.GONE, vip.findViewById(R.id._12monthLayout).getVisibility());
        assertEquals(app.getString(R.string.text_auto_renewal_is_on),
                ((TextView) vip.findViewById(R.id.sub_title_textview)).getText().toString());
    }
}
