/*
 * Tests of the socket packet framing, the message and user tables, the HTTP helper's failure paths
 * and the double back-press logic, all run with the shared test setup.
 */
package com.aldemex.imservice;

import com.aldemex.imservice.beans.FriendBean;
import com.aldemex.imservice.beans.MessageBean;
import com.aldemex.imservice.db.DbTools;
import com.aldemex.imservice.utils.FinishLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PartsTest extends TestSupport {

    @Test
    public void packetReadsBackTheFrameItWrites() throws Exception {
        String json = "{\"content\":\"你好\"}";
        Packet packet = new Packet();
        packet.setData(json);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packet.sendDataToServer(out);
        byte[] frame = out.toByteArray();
        // The frame starts with the two tag bytes and a 4-byte big-endian length. 20 is the UTF-8
        // size of the JSON: 12 bytes before the Chinese text, 6 for its two characters and 2
        // after.
        assertArrayEquals(new byte[]{'L', 'K', 0, 0, 0, 20}, java.util.Arrays.copyOf(frame, 6));

        Packet read = new Packet();
        read.receiveDataFromServer(new ByteArrayInputStream(frame));
        assertEquals(json, read.getReceiveData());
        Packet untagged = new Packet();
        // A frame without the tag is rejected and leaves the received data null.
        untagged.receiveDataFromServer(new ByteArrayInputStream("XX0000{}".getBytes()));
        assertNull(untagged.getReceiveData());

        Packet split = new Packet(); // a socket may hand the frame over a byte at a time
        // Every read returns at most one byte, so the reader has to loop until the whole frame has
        // arrived.
        split.receiveDataFromServer(new ByteArrayInputStream(frame) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertEquals(json, split.getReceiveData());
        ByteArrayOutputStream frames = new ByteArrayOutputStream(); // one too long to take, then the frame
        // The header declares 0x1388 = 5000 body bytes, which then follow. The first receive must
        // consume all 5000 so that the second starts exactly at the valid frame.
        frames.write(new byte[]{'L', 'K', 0, 0, 0x13, (byte) 0x88});
        frames.write(new byte[5000]);
        frames.write(frame);
        ByteArrayInputStream in = new ByteArrayInputStream(frames.toByteArray());
        new Packet().receiveDataFromServer(in);
        Packet next = new Packet();
        next.receiveDataFromServer(in);
        assertEquals(json, next.getReceiveData());

        // A write failure on the stream surfaces as an IOException from sendDataToServer.
        assertThrows(IOException.class, () -> packet.sendDataToServer(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("Connection reset");
            }
        }));
    }

    /**
     * Stores one message and its conversation for the user me. Content is the friend ID plus the
     * timestamp, for example a300, so rows can be told apart; isSend 0 is used for received
     * messages.
     */
    private static void store(String fUserID, int isSend, long timestamp, boolean read) {
        MessageBean mb = new MessageBean();
        mb.setUserID("me");
        mb.setfUserID(fUserID);
        mb.setIsSend(isSend);
        mb.setContent(fUserID + timestamp);
        mb.setTimestamp(timestamp);
        DbTools.insConversationToDb("me", fUserID, mb);
        DbTools.insMessageToDb(mb, read);
    }

    @Test
    public void dbCountsUnreadReceivedPerConversationAndKeepsOrder() {
        store("a", 0, 300, false);
        store("b", 0, 100, false);
        store("a", 1, 200, true);
        store("a", 0, 400, false);
        List<MessageBean> conversations = DbTools.getConversationFromDb("me");
        // Friend a's conversation comes first and holds its latest message a400, because 400 is
        // newer than b's 100.
        assertEquals("a400", conversations.get(0).getContent());
        // Only received messages stored unread count. For a that is 300 and 400, giving 2, while
        // the sent message at 200 is not counted; b has 1.
        assertEquals(2, conversations.get(0).getUnReadNum());
        assertEquals(1, conversations.get(1).getUnReadNum());

        // Clearing a leaves b's count untouched.
        DbTools.clearConversationUnReadNum("me", "a");
        assertEquals(0, DbTools.getConversationFromDb("me").get(0).getUnReadNum());
        assertEquals(1, DbTools.getConversationFromDb("me").get(1).getUnReadNum());
        List<String> contents = new ArrayList<>();
        for (MessageBean mb : DbTools.selMessageFromDb("me", "a")) {
            contents.add(mb.getContent());
        }
        // Messages come back in timestamp order even though 300 was stored before 200.
        assertEquals("[a200, a300, a400]", contents.toString());

        assertNull(DbTools.selectUserFromDb());
        for (String userID : new String[]{"old", "new"}) {
            FriendBean user = new FriendBean();
            user.setUserID(userID);
            DbTools.insertUserToDb(user);
        }
        // With two users inserted, the one inserted last is returned.
        assertEquals("new", DbTools.selectUserFromDb().getUserID());
    }

    @Test
    public void networkUtilFailsOnHttpErrorAndUnreachableServer() throws Exception {
        List<String> failures = new ArrayList<>();
        // Both callbacks add to the same list, so the waits count any answer and the asserts then
        // check which kind came.
        NetworkUtil.Callback callback = new NetworkUtil.Callback() {
            @Override
            public void onResult(String result) {
                failures.add("result " + result);
            }

            @Override
            public void onFailure(String errMsg) {
                failures.add(errMsg);
            }
        };
        NetworkUtil.getInstance().doPostRequest(Url.baseUrl + "/stateserver/none", "", callback);
        TestSupport.waitFor(() -> failures.size() == 1);
        assertEquals("HTTP 404", failures.get(0));
        // Nothing accepts connections on port 1 here, so the failure text names ConnectException.
        NetworkUtil.getInstance().doGetRequest("http://127.0.0.1:1/stateserver/sendMessage", new HashMap<>(), callback);
        TestSupport.waitFor(() -> failures.size() == 2);
        assertTrue(failures.get(1), failures.get(1).contains("ConnectException"));
    }

    @Test
    public void finishLogicFinishesOnlyOnASecondPressWithinTheInterval() {
        StringBuilder calls = new StringBuilder();
        FinishLogic logic = new FinishLogic() {
            @Override
            public void onFinish() {
                calls.append("finish ");
            }

            @Override
            public void touchAgain() {
                calls.append("again ");
            }
        };
        logic.onKeyBack();
        // 3 s is past the 2 s interval, so the second press asks again; the third, with no time
        // passing, finishes.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        logic.onKeyBack();
        logic.onKeyBack();
        assertEquals("again again finish ", calls.toString());
    }
}
