/*
 * Tests of the main screen opened by TestSupport.main for a given user. They cover incoming
 * messages reaching the conversation list, database and unread badge, tab switching and the double
 * back press, and starting the local service and logging network changes. They also cover
 * reconnecting after the server drops the socket, and logging out, after which no reconnect may
 * happen until the user logs in again.
 */
package com.aldemex.imservice;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aldemex.imservice.beans.FriendBean;
import com.aldemex.imservice.beans.MessageBean;
import com.aldemex.imservice.db.DbTools;
import com.aldemex.imservice.uis.ChatActivity;
import com.aldemex.imservice.uis.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends TestSupport {

    @Test
    public void receivedMessageIsStoredListedAndBadged() throws Exception {
        // This message is sent before the user's screen opens and has no content type. The test
        // expects MainActivity to log it but not list it, as the later row count of 1 shows.
        TestSupport.http("/stateserver/sendMessage?appID=app1&userID=alice&personID=bob&personAppID=app1&content=away");
        MainActivity main = TestSupport.main("bob");
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.contains("away")));
        TextView empty = (TextView) main.findViewById(R.id.csv).findViewById(R.id.csv_text);
        assertEquals("暂无聊天记录", empty.getText().toString());

        TestSupport.http("/stateserver/sendMessage?appID=app1&userID=alice&personID=bob&personAppID=app1"
                + "&contentType=text&content=hello");
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.rv);
        TestSupport.waitFor(() -> rv.getChildCount() == 1);
        List<MessageBean> conversations = DbTools.getConversationFromDb("bob");
        assertEquals("alice", conversations.get(0).getfUserID());
        // One unread received message gives an unread count of 1 in the database and a badge text
        // of 1.
        assertEquals(1, conversations.get(0).getUnReadNum());
        assertEquals("hello", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_msg_con)).getText().toString());
        TextView badge = (TextView) main.findViewById(R.id.iv_main_msg_point);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        // Receipt is also broadcast with the have_msg action that the chat screen listens for.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.aldemex.have_msg", broadcast.getAction());

        // Tapping the row opens the chat with the sender as the friend.
        rv.getChildAt(0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("alice", ((FriendBean) chat.getSerializableExtra("FRIEND")).getUserID());
    }

    @Test
    public void tabsSwitchAndBackTwiceExits() throws Exception {
        MainActivity main = TestSupport.main("bob");
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.rg_tabs);
        // The third tab selects pager page 2 and sets the title text.
        tabs.getChildAt(2).performClick();
        assertEquals(2, ((android.support.v4.view.ViewPager) main.findViewById(R.id.vp)).getCurrentItem());
        TextView title = (TextView) main.findViewById(R.id.title_text);
        assertEquals("我", title.getText().toString());

        // The first back press only shows a toast. The second, with no clock advance, falls inside
        // FinishLogic's interval and finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.main_quite_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void startsWatchdogAndLogsNetworkChanges() throws Exception {
        MainActivity main = TestSupport.main("bob");
        // IMLocalService must be among the services started once the main screen opens.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(service -> service.getComponent().getClassName().equals(IMLocalService.class.getName())));

        // A connected Wi-Fi network info is sent with the connectivity broadcast, and the
        // receiver's first log line under tag TAG is checked.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("TAG").isEmpty());
        assertEquals("WIFI网络连上", ShadowLog.getLogsForTag("TAG").get(0).msg);
    }

    @Test
    public void reconnectsWhenTheServerDropsTheConnection() throws Exception {
        TestSupport.main("dave");
        // After the server drops the connection, the user must be offline right away.
        TestSupport.dropConnections();
        assertFalse(TestSupport.online("dave"));
        Thread.sleep(200); // the reading thread meets the end of the stream and asks to reconnect in 3 s
        // Advancing the main looper by 3 s runs the queued reconnect, after which the user comes
        // back online.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> TestSupport.online("dave"));
    }

    @Test
    public void meShowsUserAndLoggingOutThenInAgainReconnects() throws Exception {
        MainActivity main = TestSupport.main("carol");
        ((RadioGroup) main.findViewById(R.id.rg_tabs)).getChildAt(2).performClick();
        // The me page is polled for after the tab click, until its button exists.
        TestSupport.waitFor(() -> main.findViewById(R.id.bt_unregister) != null);
        assertEquals("carol", ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString());
        // The page shows the user name and a version label.
        assertEquals("版本号：1.0.5", ((TextView) main.findViewById(R.id.tv_version_name)).getText().toString());

        main.findViewById(R.id.bt_unregister).performClick();
        // Logging out opens the login screen and finishes the main one.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        TestSupport.waitFor(() -> !TestSupport.online("carol"));
        // This runs past the 3 s reconnect delay and gives background threads 500 ms more, so any
        // pending reconnect would have happened by now.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        Thread.sleep(500);
        assertFalse("no reconnect after logging out", TestSupport.online("carol"));

        // A fresh login for the same user must still succeed after the logout.
        TestSupport.main("carol");
    }
}
