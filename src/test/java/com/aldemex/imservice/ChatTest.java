/*
 * Tests of the chat screen. setUp stores one received message and opens the chat between the two
 * users, and the tests drive the input box through its tagged child views. They check the history,
 * unread clearing, sending text and images, a failed send, the database rows, the server's offline
 * queue, and which incoming broadcasts land in this chat.
 */
package com.aldemex.imservice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.aldemex.imservice.beans.FriendBean;
import com.aldemex.imservice.beans.MessageBean;
import com.aldemex.imservice.db.DbTools;
import com.aldemex.imservice.uis.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kymjs.chat.bean.Message;
import org.kymjs.chat.widget.KJChatKeyboard;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends TestSupport {
    private ChatActivity chat;
    private ListAdapter messages;
    private KJChatKeyboard box;

    /**
     * Builds the user bean passed in the intent; both sides share the same app ID.
     */
    private static FriendBean user(String userID) {
        FriendBean user = new FriendBean();
        user.setUserID(userID);
        user.setAppID("app1");
        return user;
    }

    @Before
    public void setUp() throws Exception {
        MessageBean received = new MessageBean();
        received.setUserID("gina");
        received.setfUserID("hank");
        received.setContentType("text");
        received.setContent("hi gina");
        received.setTimestamp(1766052000000L);
        // The message is stored with read set to false, so opening the chat has a nonzero unread
        // count to clear.
        DbTools.insConversationToDb("gina", "hank", received);
        DbTools.insMessageToDb(received, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("USER", user("gina")).putExtra("FRIEND", user("hank"));
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        messages = ((ListView) chat.findViewById(R.id.chat_listview)).getAdapter();
        box = (KJChatKeyboard) chat.findViewById(R.id.chat_msg_input_box);
    }

    @After
    public void tearDown() {
        // Restores the send URL that showsHistorySendsAndReceivesText points at a missing path, so
        // other tests reach the real endpoint.
        Url.sendMessage = Url.baseUrl + "/stateserver/sendMessage";
    }

    private Message message(int position) {
        return (Message) messages.getItem(position);
    }

    @Test
    public void showsHistorySendsAndReceivesText() throws Exception {
        assertEquals("hi gina", message(0).getContent());
        assertEquals(1766052000000L, message(0).getTime().getTime());
        // Opening the chat must reset the conversation's unread count to 0.
        assertEquals(0, DbTools.getConversationFromDb("gina").get(0).getUnReadNum());

        box.findViewWithTag("send").performClick();
        // An empty input gives this toast and adds no row, and the later index checks depend on
        // that.
        assertEquals("不能发空消息", ShadowToast.getTextOfLatestToast());
        for (String text : new String[]{"hello hank", "again"}) {
            box.getEditTextBox().setText(text);
            box.findViewWithTag("send").performClick();
        }
        // Sends finish asynchronously, so the test polls until positions 1 and 2 both reach state
        // 1.
        TestSupport.waitFor(() -> message(1).getState() == 1 && message(2).getState() == 1);
        List<MessageBean> stored = DbTools.selMessageFromDb("gina", "hank");
        // The two stored rows are checked together because either text may be stored first.
        assertTrue((stored.get(1).getContent() + stored.get(2).getContent()).contains("hello hank"));
        assertEquals(1, stored.get(1).getIsSend());
        assertTrue(TestSupport.http("/stateserver/getOfflineMessage?appID=app1&userID=hank").contains("hello hank"));

        // The missing path makes the next send fail. Its row reaches state 2, and the database
        // keeps only its 3 earlier rows.
        Url.sendMessage = Url.baseUrl + "/stateserver/none";
        box.getEditTextBox().setText("lost");
        box.findViewWithTag("send").performClick();
        TestSupport.waitFor(() -> message(3).getState() == 2);
        assertEquals(3, DbTools.selMessageFromDb("gina", "hank").size());

        // Only the broadcast from this chat's friend is listed. One history row, 3 sent and 1
        // received make 5 rows; the other sender's message is ignored.
        for (String sender : new String[]{"ivan", "hank"}) {
            chat.sendBroadcast(new Intent("com.aldemex.have_msg").putExtra("HAVE_MSG", new IMMessage("{\"senderID\":\""
                    + sender + "\",\"senderAppID\":\"app1\",\"contentType\":\"text\",\"content\":\"from " + sender
                    + "\",\"sendTime\":\"2026-12-18 10:00:00\"}")), "com.aldemex.imservice.permission.HAVE_MSG");
        }
        TestSupport.waitFor(() -> messages.getCount() == 5);
        assertEquals("from hank", message(4).getContent());
    }

    @Test
    public void insertsEmojiDeletesItAndSendsPickedImage() throws Exception {
        // The emoji key lives in the extra panel, so the panel is opened first. One backspace then
        // removes the whole emoji, not half of its surrogate pair.
        box.findViewWithTag("more").performClick();
        box.findViewWithTag("emoji").performClick();
        assertEquals("😀", box.getEditTextBox().getText().toString());
        box.findViewWithTag("backspace").performClick();
        assertEquals("", box.getEditTextBox().getText().toString());

        box.findViewWithTag("function0").performClick();
        // The picker is wrapped in a chooser, whose inner intent carries the pick action.
        ShadowActivity.IntentForResult album = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ((Intent) album.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File image = File.createTempFile("photo", ".png");
        // Returning a file URI adds an image message of type 1 at position 1. It is stored with
        // content type image and the file's absolute path.
        shadowOf(chat).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(1, message(1).getType());
        TestSupport.waitFor(() -> message(1).getState() == 1);
        assertEquals("image", DbTools.selMessageFromDb("gina", "hank").get(1).getContentType());
        assertEquals(image.getAbsolutePath(), DbTools.selMessageFromDb("gina", "hank").get(1).getContent());
    }
}
