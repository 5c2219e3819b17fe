package com.ts.transer.activity;

import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.fragment.Fragment_Main_3;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Matches: the strip on Messages opens them grouped by the day of the match; an avatar opens the page. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMatchsTest extends AppDriver {

    /** Ann and the other like each other; the later like, at that time, makes the match. */
    private void match(Store.User ann, Store.User other, long time) {
        server.store.like(ann, other).time = time - 60;
        server.store.like(other, ann).time = time;
    }

    @Test
    public void theMatchesStripOpensTheMatchesByDay() throws Exception {
        Store.User ann = member("Ann", "secret1");
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        match(ann, member("Bea", "secret1"), today - 12 * 3600);
        Store.User cid = member("Cid", "secret1");
        match(ann, cid, today - 2 * 24 * 3600);
        match(ann, member("Dan", "secret1"), today - 3 * 24 * 3600);
        // a like one way is no match
        server.store.like(member("Eve", "secret1"), ann);
        ActivityMain main = logIn("ann@example.com", "secret1");

        click(main, R.id.layout_bottom_item3);
        View messages = page(main, Fragment_Main_3.class);
        waitFor("the strip", () -> "3".equals(((TextView) messages.findViewById(R.id.tv_match_count)).getText().toString()));
        messages.findViewById(R.id.layout_matchs).performClick();
        // the list travels in the intent, as the system hands it over
        Intent intent = started(ActivityMatchs.class);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        RecyclerView list = Robolectric.buildActivity(ActivityMatchs.class, delivered).setup().get()
                .findViewById(R.id.listview);
        waitFor("the sections", () -> list.findViewHolderForAdapterPosition(0) != null);
        // each account is new today: the day is the match's
        assertEquals(Arrays.asList("Yesterday 1", "Earlier 2"), daySections(list));

        // Earlier: the latest match first
        tapAvatar(list, 1, 0);
        assertEquals(cid.id, started(ActivityUserPage.class).getIntExtra("user_id", 0));
    }
}
