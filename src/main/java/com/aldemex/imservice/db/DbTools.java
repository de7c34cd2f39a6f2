/*
 * Keeps a local SQLite store in im.db with three tables. They hold the logged-in user, one
 * conversation row per (userID, fUserID) pair with its latest message, and every message with a
 * read flag. All access goes through static methods that share one helper created from
 * ImApplication.AppCon. Messages and conversations use the same column set, so one mapping writes
 * both and one reads both. Unread counts are computed at query time from the message table rather
 * than stored.
 */
package com.aldemex.imservice.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aldemex.imservice.ImApplication;
import com.aldemex.imservice.beans.FriendBean;
import com.aldemex.imservice.beans.MessageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库：登录用户、会话（每对用户一行，存最后一条消息）、消息
 */
public class DbTools {
    /**
     * Shared by the conversation and message tables, so values() and query() fit both.
     */
    private static final String MESSAGE_COLUMNS = "userID TEXT, appID TEXT, userIcon TEXT, fUserID TEXT, fAppID TEXT, "
            + "fUserIcon TEXT, contentType TEXT, content TEXT, groupID TEXT, isSend INTEGER, messageID TEXT, "
            + "messageType TEXT, title TEXT, timestamp INTEGER";
    private static DbHelper helper;

    private static class DbHelper extends SQLiteOpenHelper {
        private final Context context;

        DbHelper(Context context) {
            super(context, "im.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY AUTOINCREMENT, userID TEXT, appID TEXT)");
            // The composite key is what makes the REPLACE in insConversationToDb overwrite the
            // previous row for the pair.
            db.execSQL("CREATE TABLE conversation (" + MESSAGE_COLUMNS + ", PRIMARY KEY (userID, fUserID))");
            // The AUTOINCREMENT id breaks ties between equal timestamps in selMessageFromDb.
            db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, " + MESSAGE_COLUMNS + ", isRead INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized SQLiteDatabase db() {
        // A helper built for a different Context reference is replaced. getWritableDatabase opens
        // the file and runs onCreate on first use.
        if (helper == null || helper.context != ImApplication.AppCon) {
            helper = new DbHelper(ImApplication.AppCon);
        }
        return helper.getWritableDatabase();
    }

    /**
     * 最后登录的用户，没有时为 null
     */
    public static FriendBean selectUserFromDb() {
        // insertUserToDb keeps at most one row, so this returns that row, with only userID and
        // appID filled.
        Cursor c = db().rawQuery("SELECT userID, appID FROM user ORDER BY id DESC LIMIT 1", null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            FriendBean fb = new FriendBean();
            fb.setUserID(c.getString(0));
            fb.setAppID(c.getString(1));
            return fb;
        } finally {
            c.close();
        }
    }

    /**
     * 保存登录用户，替换之前的
     */
    public static void insertUserToDb(FriendBean fb) {
        SQLiteDatabase db = db();
        // The delete and the insert commit together; endTransaction rolls both back unless
        // setTransactionSuccessful was reached.
        db.beginTransaction();
        try {
            db.delete("user", null, null);
            ContentValues cv = new ContentValues();
            cv.put("userID", fb.getUserID());
            cv.put("appID", fb.getAppID());
            db.insert("user", null, cv);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 会话以 mb 为最后一条消息
     */
    public static void insConversationToDb(String userID, String fUserID, MessageBean mb) {
        ContentValues cv = values(mb);
        // Put after values(mb), so the arguments override the bean's own ids: a bean with userID a
        // saved with arguments b and c is stored under (b, c).
        cv.put("userID", userID);
        cv.put("fUserID", fUserID);
        // REPLACE deletes the existing row for the pair and inserts this one, so no fields of the
        // older message remain.
        db().insertWithOnConflict("conversation", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void insMessageToDb(MessageBean mb, boolean read) {
        ContentValues cv = values(mb);
        cv.put("isRead", read ? 1 : 0);
        // There is no duplicate check, so inserting the same message twice stores two rows.
        db().insert("message", null, cv);
    }

    /**
     * 用户的会话，最新的在前，unReadNum 为收到的未读消息数
     */
    public static List<MessageBean> getConversationFromDb(String userID) {
        // The subquery counts unread received messages of the same pair. With 3 rows of isSend 0
        // and isRead 0 plus 2 sent rows, unReadNum is 3.
        return query("SELECT c.*, (SELECT COUNT(*) FROM message m WHERE m.userID = c.userID AND m.fUserID = c.fUserID"
                + " AND m.isSend = 0 AND m.isRead = 0) AS unReadNum FROM conversation c WHERE c.userID = ?"
                + " ORDER BY c.timestamp DESC", userID);
    }

    public static void clearConversationUnReadNum(String userID, String fUserID) {
        ContentValues cv = new ContentValues();
        cv.put("isRead", 1);
        // Marks every message of the pair as read, sent ones included, so the next unread count is
        // 0.
        db().update("message", cv, "userID = ? AND fUserID = ?", new String[]{userID, fUserID});
    }

    /**
     * 两人之间的消息，最早的在前
     */
    public static List<MessageBean> selMessageFromDb(String userID, String fUserID) {
        return query("SELECT * FROM message WHERE userID = ? AND fUserID = ? ORDER BY timestamp, id", userID, fUserID);
    }

    /**
     * unReadNum is not stored, and insMessageToDb adds isRead itself.
     */
    private static ContentValues values(MessageBean mb) {
        ContentValues cv = new ContentValues();
        cv.put("userID", mb.getUserID());
        cv.put("appID", mb.getAppID());
        cv.put("userIcon", mb.getUserIcon());
        cv.put("fUserID", mb.getfUserID());
        cv.put("fAppID", mb.getfAppID());
        cv.put("fUserIcon", mb.getfUserIcon());
        cv.put("contentType", mb.getContentType());
        cv.put("content", mb.getContent());
        cv.put("groupID", mb.getGroupID());
        cv.put("isSend", mb.getIsSend());
        cv.put("messageID", mb.getMessageID());
        cv.put("messageType", mb.getMessageType());
        cv.put("title", mb.getTitle());
        cv.put("timestamp", mb.getTimestamp());
        return cv;
    }

    private static List<MessageBean> query(String sql, String... args) {
        List<MessageBean> list = new ArrayList<>();
        Cursor c = db().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                MessageBean mb = new MessageBean();
                // Columns are found by name, so this works for SELECT * and c.* results alike.
                mb.setUserID(c.getString(c.getColumnIndex("userID")));
                mb.setAppID(c.getString(c.getColumnIndex("appID")));
                mb.setUserIcon(c.getString(c.getColumnIndex("userIcon")));
                mb.setfUserID(c.getString(c.getColumnIndex("fUserID")));
                mb.setfAppID(c.getString(c.getColumnIndex("fAppID")));
                mb.setfUserIcon(c.getString(c.getColumnIndex("fUserIcon")));
                mb.setContentType(c.getString(c.getColumnIndex("contentType")));
                mb.setContent(c.getString(c.getColumnIndex("content")));
                mb.setGroupID(c.getString(c.getColumnIndex("groupID")));
                mb.setIsSend(c.getInt(c.getColumnIndex("isSend")));
                mb.setMessageID(c.getString(c.getColumnIndex("messageID")));
                mb.setMessageType(c.getString(c.getColumnIndex("messageType")));
                mb.setTitle(c.getString(c.getColumnIndex("title")));
                mb.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
                int unRead = c.getColumnIndex("unReadNum");
                // getColumnIndex returns -1 when the column is absent, as in the message query,
                // which leaves unReadNum at 0.
                if (unRead >= 0) {
                    mb.setUnReadNum(c.getInt(unRead));
                }
                list.add(mb);
            }
        } finally {
            c.close();
        }
        // An empty result gives an empty list, never null.
        return list;
    }
}
