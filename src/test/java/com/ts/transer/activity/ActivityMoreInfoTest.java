/*
 * Robolectric test of the profile form, ActivityMoreInfo, opened on a fresh session seeded by
 * signedIn. It picks a gender, sets the age bar and turns on three looked-for options, and shows
 * that OK with no area only raises the tip. It then picks country, state and city in the area
 * dialog's list and checks that OK starts ActivityMain and that the store's user holds each chosen
 * value.
 */
package com.ts.transer.activity;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;
import com.ts.transer.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** Complete the profile: gender, age, area from the area dialog, who one looks for. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMoreInfoTest extends AppDriver {

    /** A new account's session, stored as register and login store it. */
    private Store.User signedIn(String nickname) {
        Store.User u = new Store.User();
        // The id is one past the current number of users. The user is added directly with no
        // password, since only the session is needed.
        u.id = server.store.users.size() + 1;
        u.nickname = nickname;
        u.email = nickname.toLowerCase() + "@example.com";
        u.token = "token-" + nickname;
        u.secret = "secret-" + nickname;
        u.tokenExpires = System.currentTimeMillis() / 1000 + 3600;
        server.store.users.add(u);
        sp.edit().putString("token", u.token).putString("secret", u.secret).commit();
        return u;
    }

    @Test
    public void theProfileIsSentWithTheAreaAndWhoIsLookedFor() throws Exception {
        Store.User dee = signedIn("Dee");
        ActivityMoreInfo moreInfo = Robolectric.buildActivity(ActivityMoreInfo.class).setup().get();

        click(moreInfo, R.id.tv_sex_trans_woman);
        ((SeekBar) moreInfo.findViewById(R.id.seekBar)).setProgress(12);
        click(moreInfo, R.id.tv_lookfor_man);
        click(moreInfo, R.id.tv_lookfor_couple);
        click(moreInfo, R.id.tv_lookfor_trans_woman);

        // no area yet: only the tip
        click(moreInfo, R.id.tv_ok);
        assertEquals(moreInfo.getString(R.string.reg_location_empty_tip), ShadowToast.getTextOfLatestToast());

        click(moreInfo, R.id.layout_location);
        // One list in the dialog steps through country, state and city in turn.
        Dialog areas = latestDialog();
        ListView list = areas.findViewById(R.id.listview);
        choose(list, "United States");
        choose(list, "California");
        choose(list, "San Francisco");
        TextView location = moreInfo.findViewById(R.id.tv_location);
        waitFor("the area", () -> "San Francisco, California".equals(location.getText().toString()));
        // Gender is still 0 because nothing is sent until OK.
        assertEquals(0, dee.gender);

        click(moreInfo, R.id.tv_ok);
        // ActivityMain itself is built by a later issue: the intent is enough here
        started(ActivityMain.class);
        assertEquals(8, dee.gender);
        assertEquals(30, dee.age);
        // These are the ids behind the three names chosen in the dialog.
        assertEquals("840", dee.countryId);
        assertEquals("84001", dee.stateId);
        assertEquals("8400102", dee.cityId);
        // man, woman, CD/TV, couple, trans man, trans woman
        assertEquals("100101", dee.lookfor);
        assertEquals(30, sp.getInt("age", 0));
    }
}
