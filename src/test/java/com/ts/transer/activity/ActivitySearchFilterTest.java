/*
 * Checks Meet's search filter against members set up on the test server. A VIP user picks gender,
 * a minimum age, verified-only and a US state. The filter must finish at once, and the cards must
 * reload to match it. Reopening shows the stored area until "anywhere" clears it. For a non-VIP
 * user the area, anywhere and verified controls lead to the VIP purchase screen. names() reads the
 * cards sorted, so the comparison does not depend on card order.
 */
package com.ts.transer.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.fragment.Fragment_Main_1;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The search filter, from Meet's filter icon: who the cards show. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySearchFilterTest extends AppDriver {
    /**
     * These ids go into members' stateId. Choosing California in the area dialog must match
     * CALIFORNIA and exclude NEW_YORK.
     */
    private static final String CALIFORNIA = "84001", NEW_YORK = "84002";

    /** A verified member in that US state. */
    private Store.User other(String nickname, int gender, int age, String stateId) {
        Store.User u = member(nickname, "secret123");
        u.gender = gender;
        u.age = age;
        u.stateId = stateId;
        return u;
    }

    /** The names on the cards, in order. */
    private static List<String> names(RecyclerView cards) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            names.add(((TextView) cards.getChildAt(i).findViewById(R.id.tv_name_age)).getText().toString());
        }
        // Sorting makes the comparison independent of the order in which the cards are laid out.
        Collections.sort(names);
        return names;
    }

    private ActivitySearchFilter openFilter(View meet) throws InterruptedException {
        meet.findViewById(R.id.img_filter).performClick();
        return follow(ActivitySearchFilter.class);
    }

    @Test
    public void aVipsFilterIsStoredAndTheCardsReloadWithIt() throws Exception {
        member("Ann", "secret123").isVip = true;
        other("Bea", 2, 25, CALIFORNIA);
        other("Cid", 2, 45, CALIFORNIA);
        // Each member besides Cid fails exactly one condition of the first filter. Bea is 25,
        // below 40. Dot is unverified. Eve differs from Cid only in gender. Fay is in New York. So
        // only Cid survives.
        other("Dot", 2, 45, CALIFORNIA).verified = 0;
        other("Eve", 1, 45, CALIFORNIA);
        other("Fay", 2, 45, NEW_YORK);
        View meet = page(logIn("ann@example.com", "secret123"), Fragment_Main_1.class);
        RecyclerView cards = meet.findViewById(R.id.recyclerview);
        // Five matches the number of members added besides Ann.
        waitFor("the cards", () -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 5);

        // women, 40 and over, verified, in California
        ActivitySearchFilter filter = openFilter(meet);
        click(filter, R.id.tv_gender_woman);
        // The lower age bound moves from 18 to 40, which removes Bea.
        slide(filter.findViewById(R.id.seekbar_age), 18, 40);
        click(filter, R.id.img_verified);
        click(filter, R.id.layout_location);
        ListView areas = latestDialog().findViewById(R.id.listview);
        choose(areas, "United States");
        choose(areas, "California");
        click(latestDialog(), R.id.tv_all);
        TextView location = filter.findViewById(R.id.tv_location);
        waitFor("the area", () -> "California, United States".equals(location.getText().toString()));
        click(filter, R.id.tv_confirm);
        // Confirm closes the filter before the new cards arrive, which is why the next line waits.
        assertTrue(filter.isFinishing());
        waitFor("Cid alone", () -> names(cards).equals(Arrays.asList("Cid, 45")));

        // the filter comes back as stored; "anywhere" drops the area and its label
        filter = openFilter(meet);
        TextView stored = filter.findViewById(R.id.tv_location);
        assertEquals("California, United States", stored.getText().toString());
        click(filter, R.id.img_anywhere);
        assertEquals("", stored.getText().toString());
        click(filter, R.id.tv_confirm);
        // With the area gone, Fay in New York matches again, while the gender, age and verified
        // choices still keep Bea, Dot and Eve out.
        waitFor("Cid and Fay", () -> names(cards).equals(Arrays.asList("Cid, 45", "Fay, 45")));
    }

    @Test
    public void theAreaAndVerifiedOnlyAreForVips() throws Exception {
        member("Ann", "secret123");
        ActivitySearchFilter filter = openFilter(page(logIn("ann@example.com", "secret123"), Fragment_Main_1.class));

        // Ann is not VIP here. Each of the three controls must start the VIP screen with index 2
        // rather than apply its choice.
        for (int control : new int[]{R.id.layout_location, R.id.img_anywhere, R.id.img_verified}) {
            click(filter, control);
            assertEquals(2, started(ActivityPayVIP.class).getIntExtra("index", 0));
        }
    }
}
