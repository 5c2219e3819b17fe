/*
 * Drives the VIP purchase started from Meet's like-me icon. choose3Months reaches the store's
 * purchase screen for the 3-month plan, and each test answers that screen. Without PaidStore the
 * answered purchase leaves the user without VIP and the pay screen open. With PaidStore the server
 * grants VIP, the pay screen finishes, and Me's VIP icon switches on. PaidStore is also reused by
 * the boost test.
 */
package com.ts.transer.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.fragment.Fragment_Main_1;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityPayVIPTest extends AppDriver {

    /** A store that pays: only tests may have one. */
    static class PaidStore extends BillingServiceStandIn {
        PaidStore(Context context) {
            super(context);
        }

        /**
         * Reporting payment is what lets the server verify the purchase; the unpaid test does not
         * install this store and expects no VIP.
         */
        @Override
        protected boolean paid() {
            return true;
        }
    }

    /** From Meet's like-me icon to the plans with their store prices; Continue on 3 months starts the purchase. */
    private ActivityPayVIP choose3Months(ActivityMain main) throws InterruptedException {
        page(main, Fragment_Main_1.class).findViewById(R.id.img_like_me).performClick();
        ActivityPayVIP pay = follow(ActivityPayVIP.class);
        // Opened from the like-me icon, the pager must start on its second page (index 1).
        assertEquals(1, ((ViewPager) pay.findViewById(R.id.viewpager)).getCurrentItem());
        TextView price6m = pay.findViewById(R.id.tv_6m_price);
        // The prices arrive after the screen opens, so the test waits on one of them before
        // reading the other two.
        waitFor("the plans' prices", () -> "US$59.99".equals(price6m.getText().toString()));
        assertEquals("US$39.99", ((TextView) pay.findViewById(R.id.tv_3m_price)).getText().toString());
        assertEquals("US$19.99", ((TextView) pay.findViewById(R.id.tv_1m_price)).getText().toString());
        click(pay, R.id.layout_3m);
        click(pay, R.id.tv_continue);
        waitFor("the store's purchase screen", () -> shadowOf(pay).getLastIntentSenderRequest() != null);
        return pay;
    }

    @Test
    public void anUnpaidPurchaseIsCancelledAndLeavesNoVip() throws Exception {
        Store.User ann = member("Ann", "secret1");
        ActivityPayVIP pay = choose3Months(logIn("ann@example.com", "secret1"));
        answerPurchase(pay);
        // Running the queued main-looper work first means any reply to the answered purchase has
        // been handled before the asserts run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(pay.isFinishing());
        assertFalse(ann.isVip);
        assertEquals(0, sp.getInt("is_vip", 0));
    }

    @Test
    public void aPaidPurchaseIsVerifiedAndMeShowsVip() throws Exception {
        playStore(new PaidStore(app));
        Store.User ann = member("Ann", "secret1");
        ActivityMain main = logIn("ann@example.com", "secret1");
        ActivityPayVIP pay = choose3Months(main);
        answerPurchase(pay);
        waitFor("the verified purchase", pay::isFinishing);
        assertTrue(ann.isVip);
        // 80 days is 6,912,000 s, so a 3-month grant must end more than that many seconds after
        // now; a one-month grant would fail this check.
        assertTrue(ann.vipExpires > System.currentTimeMillis() / 1000 + 80 * 24 * 3600);
        RecyclerView me = openMe(main);
        ImageView vip = me.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_vip);
        waitFor("Me showing VIP", () -> shadowOf(vip.getDrawable()).getCreatedFromResId() == R.mipmap.ic_userinfo_vip_on);
    }
}
