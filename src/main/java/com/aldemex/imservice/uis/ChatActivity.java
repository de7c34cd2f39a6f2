/*
 * Chat screen for one conversation between the signed-in user and one friend, both passed in as
 * FriendBean intent extras. On start it registers a broadcast receiver for incoming messages,
 * clears the unread count and fills the shared datas list from stored history before handing that
 * list to ChatAdapter. Outgoing text, face and picked-image messages are added to datas and shown
 * at once, then sent by sendMessage, whose callback stores them and updates their state. Incoming
 * broadcasts from this friend are parsed by makeMessage and added the same way, and the receiver
 * is unregistered in onDestroy.
 */
package com.aldemex.imservice.uis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.aldemex.imservice.IMMessage;
import com.aldemex.imservice.NetworkUtil;
import com.aldemex.imservice.R;
import com.aldemex.imservice.Url;
import com.aldemex.imservice.beans.FriendBean;
import com.aldemex.imservice.beans.MessageBean;
import com.aldemex.imservice.db.DbTools;
import com.aldemex.imservice.utils.L;
import com.aldemex.imservice.utils.StatusBarUils;
import com.aldemex.imservice.utils.Tools;
import com.aldemex.imservice.views.TitleView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.chat.OnChatItemClickListener;
import org.kymjs.chat.OnOperationListener;
import org.kymjs.chat.adapter.ChatAdapter;
import org.kymjs.chat.bean.Emojicon;
import org.kymjs.chat.bean.Faceicon;
import org.kymjs.chat.bean.Message;
import org.kymjs.chat.emoji.DisplayRules;
import org.kymjs.chat.widget.KJChatKeyboard;
import org.kymjs.kjframe.KJActivity;
import org.kymjs.kjframe.ui.ViewInject;
import org.kymjs.kjframe.utils.FileUtils;
import org.kymjs.kjframe.utils.KJLoger;

public class ChatActivity extends KJActivity {

    /**
     * Request code that ties goToAlbum's picker to the matching branch in onActivityResult.
     */
    public static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 0x1;
    /**
     * Intent extra keys under which the launcher must put the current user and the chat partner as
     * FriendBean. initWidget reads both, and a missing FRIEND extra makes the title line throw.
     */
    public static final String GET_USER_INFO = "USER";
    public static final String GET_FRIEND_INFO = "FRIEND";
    /**
     * Single message list shared with ChatAdapter. Every addition is made on the main thread and
     * is followed by adapter.refresh(datas) so the list view shows it.
     */
    List<Message> datas = new ArrayList<Message>();
    private FriendBean meBean, friendBean;
    private KJChatKeyboard box;
    private ListView mRealListView;
    private ChatAdapter adapter;
    private TitleView titleView;
    private final L l = new L(ChatActivity.class);


    @Override
    public void setRootView() {
        setContentView(R.layout.activity_chat);
        StatusBarUils.translucentStatusBar(this, findViewById(R.id.v_fitsSystemWindows));
    }

    @Override
    public void initWidget() {
        super.initWidget();
        titleView =((TitleView)findViewById(R.id.v_fitsSystemWindows));
        box = (KJChatKeyboard) findViewById(R.id.chat_msg_input_box);
        mRealListView = (ListView) findViewById(R.id.chat_listview);
        mRealListView.setSelector(android.R.color.transparent);

        // Only broadcasters holding the HAVE_MSG permission can deliver to this receiver. This
        // registration and the unregister call in onDestroy must stay paired.
        ChatActivity.this.registerReceiver(receiver,new IntentFilter("com.aldemex.have_msg"), "com.aldemex.imservice.permission.HAVE_MSG", null);


        meBean = (FriendBean)getIntent().getSerializableExtra(GET_USER_INFO);
        friendBean = (FriendBean)getIntent().getSerializableExtra(GET_FRIEND_INFO);

        // Title shows the partner's user ID, so friendBean must be non-null by this point.
        titleView.setTitle(friendBean.getUserID()).setLeftBack(this);

        //清除未读消息
        DbTools.clearConversationUnReadNum(meBean.getUserID(),friendBean.getUserID());


        initMessageInputToolBox();
        initListView();
    }

    private void initMessageInputToolBox() {
        // Keyboard callbacks. Text and face selections become outgoing messages, emoji and
        // backspace only edit the input field, and function slot 0 opens the image picker.
        box.setOnOperationListener(new OnOperationListener() {
            @Override
            public void send(String content) {
                // Whitespace-only input is rejected with a toast. Other content is sent as typed,
                // without trimming.
                if (TextUtils.isEmpty(content.trim())) {
                    ViewInject.toast("不能发空消息");
                    return;
                }
                // Type 3 marks the message as text, so sendMessage sends it with contentType text.
                Message message = new Message(3,
                        3, meBean.getUserID(), meBean.getUserIcon(),
                        friendBean.getUserID(), friendBean.getUserIcon(),
                        content, true, true, new Date());
                // Shown before the request finishes. sendMessage later changes the state of this
                // same object and redraws the list.
                datas.add(message);
                adapter.refresh(datas);

                sendMessage(meBean,friendBean,message);

            }

            @Override
            public void selectedFace(Faceicon content) {
                // A face is sent as a type 3 message whose content is the face's path, so the
                // server receives it with contentType text.
                Message message = new Message(3,
                        3, meBean.getUserID(), meBean.getUserIcon(),
                        friendBean.getUserID(), friendBean.getUserIcon(),
                        content.getPath(), true, true, new Date());
                datas.add(message);
                adapter.refresh(datas);

                sendMessage(meBean,friendBean,message);

            }

            @Override
            public void selectedEmoji(Emojicon emoji) {
                // Emoji are inserted into the input field as text rather than sent on their own.
                box.getEditTextBox().append(emoji.getValue());
            }

            @Override
            public void selectedBackSpace(Emojicon back) {
                DisplayRules.backspace(box.getEditTextBox());
            }

            @Override
            public void selectedFunction(int index) {
                // Index 0 opens the gallery, index 1 only shows a toast, and any other index is
                // ignored.
                switch (index) {
                    case 0:
                        goToAlbum();
                        break;
                    case 1:

                        ViewInject.toast("攻城狮，Encoding");

                        break;
                    default:
                        break;
                }
            }

        });
        // Face categories are the absolute paths of the non-hidden subfolders of faceList. When
        // faceList is not a directory, setFaceData receives an empty list.
        List<String> faceCagegory = new ArrayList<String>();

        File faceList = new File("");
        if (faceList.isDirectory()) {
            File[] faceFolderArray = faceList.listFiles();
            for (File folder : faceFolderArray) {
                if (folder.isHidden()) {
                    continue;
                }
                faceCagegory.add(folder.getAbsolutePath());
            }
        }
        box.setFaceData(faceCagegory);
        // Touching the message list closes the input panel and the soft keyboard.
        mRealListView.setOnTouchListener(getOnTouchListener());
    }

    /**
     * 初始化ListView的适配器以及数据
     */
    private void initListView() {

        // History for this pair is read before the adapter is created, so the list is complete
        // when it is first attached.
        List<MessageBean> dbDatas = DbTools.selMessageFromDb(meBean.getUserID(),friendBean.getUserID());

        for (MessageBean db : dbDatas) {

            // Any stored isSend value other than 0 counts as sent. sendMessage stores 1.
            boolean isSend = db.getIsSend() == 0 ? false:true;
            // 消息类型：3 为文本，1 为图片
            int msgType = 3;

            // Content types other than text or image keep the default 3 and are displayed as text.
            if (db.getContentType().equals("text")) {
                msgType = 3;
            }
            if (db.getContentType().equals("image")) {
                msgType = 1;
            }

            // The stored timestamp is in milliseconds, the same value that sendMessage takes from
            // Message.getTime().getTime().
            Message msg = new Message(msgType,1, db.getUserID(), db.getUserIcon(),
                    db.getfUserID(), db.getfUserIcon(),
                    db.getContent(), isSend, true,
                    new Date(db.getTimestamp()));
            datas.add(msg);

        }

        // The adapter holds the same datas reference that later additions and refresh calls use.
        adapter = new ChatAdapter(this, datas, getOnChatItemClickListener());
        mRealListView.setAdapter(adapter);
    }

    /**
     * Builds a reply from fixed names. Type 3 replies get a prefix, and any other type echoes the
     * content unchanged.
     */
    private void createReplayMsg(final Message message) {

        final Message reMessage = new Message(message.getType(),
                1, "Tom", "avatar", "Jerry", "avatar",
                (message.getType() == 3 ? "返回:" + message.getContent() : message
                        .getContent()), false, true, new Date());

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Waits 1 to 3 whole seconds. nextInt(3) returns 0, 1 or 2; for example, 2
                    // gives (2+1)*1000 = 3000 ms.
                    Thread.sleep((new Random().nextInt(3) + 1) * 1000);
                    // The list may only change on the UI thread, so the update is posted there
                    // from the worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Marks whatever message is last at that moment with state 1, then
                            // appends the reply.
                            datas.get(datas.size() - 1).setState(1);
                            datas.add(reMessage);
                            adapter.refresh(datas);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back first closes an open input panel and the event is consumed. Only when the panel is
        // hidden does the key reach the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (box.isShow())) {
            box.hideLayout();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * 打开本地图片
     */
    private void goToAlbum() {
        Intent intent;
        // Below KitKat a generic GET_CONTENT image chooser is used; from KitKat on, the picker
        // targets the external image store. Both branches use the same request code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent = Intent.createChooser(intent, "选择图片");
            startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYSDCARD);
        } else {
            intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent = Intent.createChooser(intent, "选择图片");
            startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYSDCARD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored, and a null URI is skipped as well.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD) {
                Uri uri = data.getData();
                if (uri != null) {
                    // The picked URI is converted to a file, and that file's absolute path becomes
                    // the message content.
                    File file = FileUtils.uri2File(aty, uri);
                    l.e("=======>"+file.getAbsolutePath());
                    // Type 1 makes sendMessage send the message with contentType image.
                    Message message = new Message(1,3,meBean.getUserID(),meBean.getUserIcon(),friendBean.getUserID(),friendBean.getUserIcon(),file.getAbsolutePath(),true,true,new Date());
                    datas.add(message);
                    adapter.refresh(datas);
                    sendMessage(meBean,friendBean,message);

                }
            }
        }
    }

    private View.OnTouchListener getOnTouchListener() {
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                box.hideLayout();
                box.hideKeyboard(aty);
                // Returning false leaves the event to the list view, so scrolling still works
                // after the panel closes.
                return false;
            }
        };
    }

    private OnChatItemClickListener getOnChatItemClickListener() {
        return new OnChatItemClickListener() {

            // A photo tap only logs and toasts the tapped message's content. Text and face taps do
            // nothing.
            @Override
            public void onPhotoClick(int position) {
                KJLoger.debug(datas.get(position).getContent() + "点击图片的");
                ViewInject.toast(aty, datas.get(position).getContent() + "点击图片的");
            }

            @Override
            public void onTextClick(int position) {
            }

            @Override
            public void onFaceClick(int position) {
            }
        };
    }

    /**
     * 发送消息
     */
    private void sendMessage(final FriendBean me, final FriendBean otherClient, final Message msg) {

        // Request parameters for one person-to-person chat message from me to otherClient. The app
        // IDs of both users are included.
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("appID", me.getAppID());
        params.put("userID", me.getUserID());
        params.put("rangeType", "person");
        params.put("personID", otherClient.getUserID());
        params.put("personAppID", otherClient.getAppID());
        params.put("messageType", "chat");

        // 类型 3、2 按文本发送，1 按图片发送
        if (msg.getType()==3 || msg.getType()==2){
            params.put("contentType", "text");
        }
        // A type other than 1, 2 or 3 gets no contentType parameter.
        if (msg.getType()==1){
            params.put("contentType", "image");
        }
        // messageID is a fixed value, and the callback stores the same value.
        params.put("messageID","110");
        params.put("title", "消息标题");
        params.put("content", msg.getContent());
        params.put("url", "");

        // Sent as a GET request with these params. The callback captures the same final me,
        // otherClient and msg, so its results update the exact Message object shown in the list.
        NetworkUtil.getInstance().doGetRequest(Url.sendMessage, params, new NetworkUtil.Callback() {
            @Override
            public void onResult(String result) {
                // The response body is only logged. Reaching onResult is what this code treats as
                // a successful send.
                l.e("=======" + result);

                // The stored record mirrors the request: sender fields come from me, partner
                // fields from otherClient, and the timestamp is the message's own creation time.
                MessageBean mb = new MessageBean();
                mb.setUserID(me.getUserID());
                mb.setAppID(me.getAppID());
                mb.setUserIcon(me.getUserIcon());

                mb.setfUserID(otherClient.getUserID());
                mb.setfAppID(otherClient.getAppID());
                mb.setfUserIcon(otherClient.getUserIcon());

                // Same type mapping as the request, except that an unknown type is stored as text
                // instead of being left out.
                String str = "text" ;
                if (msg.getType()==3 || msg.getType()==2){
                    str = "text";
                }
                if (msg.getType()==1){
                    str = "image";
                }

                mb.setContentType(str);
                mb.setContent(msg.getContent());
                mb.setGroupID("");
                // 1 marks the message as outgoing, and initListView reads it back as sent.
                mb.setIsSend(1);
                mb.setMessageID("110");
                mb.setMessageType("chat");
                mb.setTitle("获取标题");
                mb.setTimestamp(msg.getTime().getTime());


                DbTools.insConversationToDb(me.getUserID(),otherClient.getUserID(),mb);
                DbTools.insMessageToDb(mb,true);

                // Only after both database writes is the shared Message set to state 1 and the
                // list redrawn.
                msg.setState(1);
                adapter.refresh(datas);
            }

            @Override
            public void onFailure(String error) {
                l.e("error======" + error);
                // A failed send keeps its bubble with state 2 but is never written to the
                // database. Because initListView loads only stored messages, it is gone once the
                // screen is reopened.
                msg.setState(2);
                adapter.refresh(datas);
            }
        });
    }


    /**
     * Turns a broadcast IMMessage whose data is JSON into a list Message. Returns null when the
     * JSON cannot be parsed, and the receiver checks for that.
     */
    private Message makeMessage(IMMessage msg, boolean isSend) {
        JSONObject jsonObject = null;
        Message message = null;
        try {
            jsonObject = new JSONObject(msg.getData());
            int conType = 3;
            // contentType image gives type 1; text or any other value gives type 3.
            if (jsonObject.optString("contentType").equals("text")) {
                conType = 3;
            }
            if (jsonObject.optString("contentType").equals("image")) {
                conType = 1;
            }
            // Uses the payload's senderID for the partner field but this screen's friend icon.
            // sendTime is parsed with the pattern yyyy-MM-dd HH:mm:ss.
            message = new Message(conType,1, meBean.getUserID(),
                    meBean.getUserIcon(), jsonObject.optString("senderID"),
                    friendBean.getUserIcon(),
                    jsonObject.optString("content"), isSend, true, new Date(Tools.StringToTime(jsonObject.optString("sendTime"),"yyyy-MM-dd HH:mm:ss")));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }
    /**
     * Registered without a handler, so onReceive runs on the main thread and may change datas and
     * the adapter directly.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            l.e("action:" + intent.getAction());
            if (intent.getAction().equals("com.aldemex.have_msg")) {
                IMMessage msg = intent.getParcelableExtra("HAVE_MSG");
                l.e("广播接收器收到消息=====》"+msg.getData());
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(msg.getData());
                    // A message is shown only when both the sender ID and the sender app ID match
                    // the open partner. The same user ID from another app counts as someone else.
                    if (jsonObject.optString("senderID").equals(friendBean.getUserID()) && jsonObject.optString("senderAppID").equals(friendBean.getAppID())) {

                        Message mb = makeMessage(msg, false);

                        if (mb != null) {
                            //清除会话未读消息数
                            DbTools.clearConversationUnReadNum(meBean.getUserID(),friendBean.getUserID());

                            datas.add(mb);
                            adapter.refresh(datas);
                        }
                    } else {
                        //来自其他人的消息
                        l.e(jsonObject.optString("senderID")+"发来新消息");
                    }
                } catch (Exception e) {
                    // Parse or handling errors are printed and the broadcast is dropped.
                    e.printStackTrace();
                }

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initWidget. Android throws if a receiver is unregistered
        // without having been registered.
        ChatActivity.this.unregisterReceiver(receiver);
    }

    /**
     * Goes back through onBackPressed directly, so the panel check in onKeyDown is skipped.
     */
    public void leftBack(View view) {
        onBackPressed();
    }

}
