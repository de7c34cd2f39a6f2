/*
 * Tests of the online-user tab. A raw socket registers a second user so the list shows both, and
 * taps on the rows check the self-chat refusal and the chat intent. A second test sends the list
 * request to a missing path and checks that tapping the status view retries it.
 */
package com.aldemex.imservice;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aldemex.imservice.beans.FriendBean;
import com.aldemex.imservice.uis.ChatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendTest extends TestSupport {

    @After
    public void tearDown() {
        // Restores the list URL changed by failedListRetriesOnClickAndShowsEmpty.
        Url.onLineUrl = Url.baseUrl + "/stateserver/getOnlineList";
    }

    /**
     * Selects the second tab and returns the pager's second child, which relies on the pager
     * holding the tab pages in that order.
     */
    private static View friendTab(MainActivity main) {
        ((RadioGroup) main.findViewById(R.id.rg_tabs)).getChildAt(1).performClick();
        return ((android.support.v4.view.ViewPager) main.findViewById(R.id.vp)).getChildAt(1);
    }

    @Test
    public void listsOnlineUsersAndOpensChatWithOthers() throws Exception {
        MainActivity main = TestSupport.main("dave");
        // The socket is kept open by try-with-resources, so the second user stays online until the
        // checks end.
        try (Socket erin = new Socket("127.0.0.1", Integer.getInteger("im.socket.port"))) {
            Packet register = new Packet();
            // The JSON register message goes out framed by Packet, and the test then waits until
            // the server lists that user online.
            register.setData("{\"messageType\":\"socketRegister\",\"appID\":\"app1\",\"userID\":\"erin\"}");
            register.sendDataToServer(erin.getOutputStream());
            TestSupport.waitFor(() -> TestSupport.online("erin"));

            RecyclerView rv = (RecyclerView) friendTab(main).findViewById(R.id.rv);
            TestSupport.waitFor(() -> rv.getChildCount() == 2);
            // The first row is the logged-in user. Tapping it only shows a toast, while tapping
            // the other row starts the chat with both users as extras.
            assertEquals("dave", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
            rv.getChildAt(0).performClick();
            assertEquals("无法和自己聊天", ShadowToast.getTextOfLatestToast());
            rv.getChildAt(1).performClick();
            Intent chat = shadowOf(main).getNextStartedActivity();
            assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals("dave", ((FriendBean) chat.getSerializableExtra("USER")).getUserID());
            assertEquals("erin", ((FriendBean) chat.getSerializableExtra("FRIEND")).getUserID());
        }
    }

    @Test
    public void failedListRetriesOnClickAndShowsEmpty() throws Exception {
        TestSupport.bindableIMService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ip", "127.0.0.1").putExtra("port", 1).putExtra("clientID", "frank").putExtra("appID", "app1");
        MainActivity offline = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The URL is swapped after the activity is up and before the tab opens, and the test then
        // waits for the 404 error text.
        Url.onLineUrl = Url.baseUrl + "/stateserver/none";
        View csv = friendTab(offline).findViewById(R.id.csv);
        TextView status = (TextView) csv.findViewById(R.id.csv_text);
        TestSupport.waitFor(() -> status.getText().toString().startsWith("HTTP 404"));

        Url.onLineUrl = Url.baseUrl + "/stateserver/getOnlineList";
        // A click on the failed status view triggers the retry. The restored request returns no
        // users, so the empty text shows.
        csv.performClick();
        TestSupport.waitFor(() -> "当前无在线用户".equals(status.getText().toString()));
    }
}
