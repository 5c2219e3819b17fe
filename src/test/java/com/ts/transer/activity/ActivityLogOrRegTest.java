/*
 * Robolectric test of the terms line on the login-or-register screen. It collects the clickable
 * spans in the tv_xieyi text and orders them by where they start. It then checks that there are
 * exactly two spans, that each covers its page's title words, and that clicking each one opens
 * ActivityDefaultWeb with that title and that address loaded in its WebView.
 */
package com.ts.transer.activity;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.ts.transer.AppDriver;
import com.ts.transer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Comparator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The terms line: each link opens its page under its title. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLogOrRegTest extends AppDriver {

    @Test
    public void theTermsAndPrivacyLinksOpenTheirPages() throws Exception {
        ActivityLogOrReg logOrReg = launch(ActivityLogOrReg.class);
        TextView xieyi = logOrReg.findViewById(R.id.tv_xieyi);
        Spanned text = (Spanned) xieyi.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Sorting by start offset ties each index to the link's place in the text, so links[0] is
        // the earlier link and must match pages[0].
        Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));
        assertEquals(2, links.length);
        // Each row pairs the title expected on the web screen with the address expected in its
        // WebView, in the same order the links appear in the text.
        String[][] pages = {
                {logOrReg.getString(R.string.trs_user_policy), "https://www.datingapp.example/terms.html"},
                {logOrReg.getString(R.string.trs_privacy_terms), "https://www.datingapp.example/privacy.html"}};

        for (int i = 0; i < 2; i++) {
            // the span covers the link's own words
            assertEquals(pages[i][0], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            // Calling onClick with the TextView as the widget stands in for a tap on those words.
            links[i].onClick(xieyi);
            ActivityDefaultWeb web = follow(ActivityDefaultWeb.class);
            assertEquals(pages[i][0], web.tv_title.getText().toString());
            WebView page = web.findViewById(R.id.webview);
            // The shadow records the last address passed to the WebView, so the page is checked
            // without loading anything.
            assertEquals(pages[i][1], shadowOf(page).getLastLoadedUrl());
        }
    }
}
