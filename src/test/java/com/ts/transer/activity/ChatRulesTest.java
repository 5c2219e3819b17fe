/*
 * Checks who may write in a chat and how the support's messages are shown. Chats are built
 * straight from an intent that carries only user_id. focusInput() triggers the input's focus
 * handling, which leads to the payment tip, the VIP screen, a toast for a disabled account, or
 * nothing. The second test opens the system row from Messages and checks that it has no input and
 * that a pull-down ends.
 */
package com.ts.transer.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Who may write in a chat, and the support's system messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest extends AppDriver {

    /** The chat with that member as a VIP's Meet card or user page opens it: user_id only. */
    private ActivityMessage chatWith(Store.User other) throws InterruptedException {
        Intent intent = new Intent(app, ActivityMessage.class).putExtra("user_id", other.id);
        ActivityMessage chat = Robolectric.buildActivity(ActivityMessage.class, intent).setup().get();
        // The title starts with the nickname once the chat's user has loaded.
        waitFor("the chat", () -> ((TextView) chat.findViewById(R.id.tv_title)).getText().toString().startsWith(other.nickname));
        return chat;
    }

    private static void focusInput(ActivityMessage chat) {
        // Focus moves to the title first, so the input gains focus anew on every call even if it
        // already had it. Idling then runs whatever the focus change posted.
        chat.findViewById(R.id.tv_title).requestFocus();
        chat.findViewById(R.id.et_content).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutAChatLeftTheInputAndThePictureButtonOfferVipAndADisabledAccountIsTold() throws Exception {
        Store.User ann = member("Ann", "secret1");
        Store.User bea = member("Bea", "secret1");
        // With no free chats and no match, writing to Bea needs VIP.
        server.store.freeChatNum = 0;
        logIn("ann@example.com", "secret1");
        ActivityMessage chat = chatWith(bea);

        // no Play Store: the payment tip
        focusInput(chat);
        Dialog tip = latestDialog();
        // With no Play Store package installed, focusing the input shows the zhifu_tip dialog.
        assertEquals(app.getString(R.string.zhifu_tip), ((TextView) tip.findViewById(R.id.tv_content)).getText().toString());
        click(tip, R.id.tv_positive);

        // with the Play Store: the VIP screen, from the input and from the picture button
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        // From here on, Robolectric's package manager reports com.android.vending as installed.
        shadowOf(app.getPackageManager()).installPackage(play);
        focusInput(chat);
        // Both the input and the picture button open ActivityPayVIP with index 0.
        assertEquals(0, started(ActivityPayVIP.class).getIntExtra("index", -1));
        click(chat, R.id.img_send_pic);
        assertEquals(0, started(ActivityPayVIP.class).getIntExtra("index", -1));

        // a match may write: the picture button asks for the picture
        server.store.like(ann, bea);
        server.store.like(bea, ann);
        ActivityMessage matched = chatWith(bea);
        click(matched, R.id.img_send_pic);
        // The chooser with a camera entry shows, and no activity is started.
        assertEquals(R.id.tv_camera, latestDialog().findViewById(R.id.tv_camera).getId());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Bea's account is disabled
        bea.disabled = true;
        ActivityMessage disabled = chatWith(bea);
        focusInput(disabled);
        waitForToast(app.getString(R.string.disable_account_tip_1));
    }

    @Test
    public void theSystemRowOpensTheSupportsMessagesWithoutAnInputAndAPullDownEnds() throws Exception {
        Store.User ann = member("Ann", "secret1");
        // Sender id 0 is the support, whose row is the only one in Messages. The row's intent
        // carries user_id 0 and is_system_msg 1.
        server.store.addMessage(0, ann.id, "Welcome Ann");
        ActivityMain main = logIn("ann@example.com", "secret1");
        click(main, R.id.layout_bottom_item3);
        RecyclerView rows = page(main, Fragment_Main_3.class).findViewById(R.id.listview);
        waitFor("the support's row", () -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_item).performClick();
        Intent opened = started(ActivityMessage.class);
        assertEquals(0, opened.getIntExtra("user_id", -1));
        assertEquals(1, opened.getIntExtra("is_system_msg", 0));

        // The recorded intent is built by hand, because Robolectric does not launch it.
        ActivityMessage system = Robolectric.buildActivity(ActivityMessage.class, opened).setup().get();
        RecyclerView list = system.findViewById(R.id.listview);
        // Waits for the one message plus the adapter's extra item.
        waitFor("the messages", () -> list.getAdapter() != null && list.getAdapter().getItemCount() - 1 == 1);
        assertEquals(app.getString(R.string.system), ((TextView) system.findViewById(R.id.tv_title)).getText().toString());
        // The system chat hides its input bar.
        assertEquals(View.GONE, system.findViewById(R.id.layout_bottom_1).getVisibility());
        // Idling lets the row at position 0 bind before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Welcome Ann", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_content)).getText().toString());

        // a pull-down has nothing older: the spinner stops
        SwipeRefreshLayout swipe = system.findViewById(R.id.swipe_refresh_widget);
        // There is nothing older to load, so the refresh must end on its own.
        pullDown(swipe);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(swipe.isRefreshing());
    }
}
