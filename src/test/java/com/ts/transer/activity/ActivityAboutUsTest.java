/*
 * Logs in, opens About us from Settings and checks the version text. It then clicks each of the
 * two rows and checks that the web screen shows the row's title and loads the matching page. rows
 * and pages are parallel arrays: rows[i] pairs with pages[i], whose first item is the expected
 * title and whose second is the expected address.
 */
package com.ts.transer.activity;

import android.webkit.WebView;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** About us, from Settings: the version, and the two rows that open their pages. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAboutUsTest extends AppDriver {

    @Test
    public void aboutUsShowsTheVersionAndOpensTheTermsAndPrivacyPages() throws Exception {
        member("Ann", "secret1");
        ActivitySetting setting = openSettings(logIn("ann@example.com", "secret1"));
        click(setting, R.id.layout_about_us);
        ActivityAboutUs aboutUs = follow(ActivityAboutUs.class);
        assertEquals("Version 1.0", ((TextView) aboutUs.findViewById(R.id.tv_version)).getText().toString());

        int[] rows = {R.id.layout_user_policy, R.id.layout_privacy_terms};
        String[][] pages = {
                {aboutUs.getString(R.string.trs_user_policy), "https://www.app-site.example/terms.html"},
                {aboutUs.getString(R.string.trs_privacy_terms), "https://www.app-site.example/privacy.html"}};
        // Both rows are clicked on the same About us screen, and each pass checks the web screen
        // that its own click started.
        for (int i = 0; i < 2; i++) {
            click(aboutUs, rows[i]);
            ActivityDefaultWeb web = follow(ActivityDefaultWeb.class);
            assertEquals(pages[i][0], web.tv_title.getText().toString());
            WebView page = web.findViewById(R.id.webview);
            assertEquals(pages[i][1], shadowOf(page).getLastLoadedUrl());
        }
    }
}
