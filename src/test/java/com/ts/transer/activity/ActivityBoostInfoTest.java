package com.ts.transer.activity;

import android.view.View;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.server.Store;
import com.ts.transer.utils.MarketUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The active boost from Me: which boost, until when, and the countdown to its end. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBoostInfoTest extends AppDriver {

    private static String clock(ActivityBoostInfo info) {
        return text(info, R.id.tv_hour) + ":" + text(info, R.id.tv_min) + ":" + text(info, R.id.tv_second);
    }

    private static String text(ActivityBoostInfo info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void theBoostCountsDownEachSecondToItsEndAndCanBeBoughtAgain() throws Exception {
        Store.User ann = member("Ann", "secret123");
        long now = System.currentTimeMillis() / 1000;
        // the operator gives Ann a 24 hours boost with a few seconds left
        ann.boostId = "24_hours_boost";
        ann.boostStart = now - 24 * 3600 + 6;
        ann.boostEnd = now + 6;

        openMe(logIn("ann@example.com", "secret123")).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.layout_boost).performClick();
        ActivityBoostInfo info = follow(ActivityBoostInfo.class);
        waitFor("the boost", () -> info.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.top_pick_content, "24 hours", MarketUtils.formatBoostTime(ann.boostEnd * 1000)),
                text(info, R.id.tv_content));

        // each second the clock shows one second less, down to zero, and then the bottom bar goes
        String shown = clock(info);
        assertTrue(shown, shown.matches("00:00:0[1-6]"));
        View bottom = info.findViewById(R.id.layout_bottom);
        for (int left = Integer.parseInt(text(info, R.id.tv_second)) - 1; left >= 0; left--) {
            String next = "00:00:0" + left;
            waitFor(next, () -> clock(info).equals(next));
            assertEquals(left == 0 ? View.GONE : View.VISIBLE, bottom.getVisibility());
        }

        // buy again: the boost purchase
        click(info, R.id.tv_buy_again);
        started(ActivityPayBoost.class);
    }
}
