/*
 * Checks the boost purchase from Me against the test server: the three plan prices loaded from the
 * store, the 24-hour plan bought through a store that reports payment, then the server's boost end
 * time and the flag Me keeps locally. The helpers used here come from AppDriver and drive the app
 * one step at a time.
 */
package com.ts.transer.activity;

import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityPayBoostTest extends AppDriver {

    /** From Me without a boost: the three plans with prices; a paid 24 hours is granted and Me learns of it. */
    @Test
    public void aPaidBoostIsGrantedByTheServer() throws Exception {
        // The paying store is installed before logging in, so the whole purchase flow goes through
        // it.
        playStore(new ActivityPayVIPTest.PaidStore(app));
        Store.User ann = member("Ann", "secret1");
        ActivityMain main = logIn("ann@example.com", "secret1");
        openMe(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_boost).performClick();
        ActivityPayBoost pay = follow(ActivityPayBoost.class);
        TextView price72 = pay.findViewById(R.id.tv_72_price);
        waitFor("the plans' prices", () -> "US$9.99".equals(price72.getText().toString()));
        assertEquals("US$4.99", ((TextView) pay.findViewById(R.id.tv_24_price)).getText().toString());
        assertEquals("US$2.99", ((TextView) pay.findViewById(R.id.tv_12_price)).getText().toString());
        click(pay, R.id.layout_24);
        click(pay, R.id.tv_continue);
        waitFor("the store's purchase screen", () -> shadowOf(pay).getLastIntentSenderRequest() != null);
        answerPurchase(pay);
        waitForToast(pay.getString(R.string.successfully));
        // The current time is read after the success toast, so a boost end set earlier is at most
        // now + 24 h. The one-hour lower margin absorbs the delay. For example, with now = 1000
        // the check needs 83800 < boostEnd <= 87400.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(ann.boostEnd > now + 23 * 3600 && ann.boostEnd <= now + 24 * 3600);
        waitFor("Me knowing the boost", () -> sp.getInt("is_boost", 0) == 1);
    }
}
