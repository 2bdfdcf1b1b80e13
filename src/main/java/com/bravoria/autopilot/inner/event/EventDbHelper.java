/*
 * Stores events as JSON rows in a local SQLite table and hands them out oldest first. insertEvent
 * writes each event with a flag taken from its needToFix member, trimming the table to the newest
 * 3000 rows first. getUnfixedEvents and getEventsToFix select rows by that flag while leaving out
 * ids the caller already holds, and deleteEvents removes rows by id. In debug mode inserted events
 * go to primaryMessenger, deleted ones go to secondaryMessenger, and deleted unfixed rows are
 * copied into a debug log table. Schema version 3 is built by onCreate or reached from older
 * versions by onUpgrade.
 */
package com.bravoria.autopilot.inner.event;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.bravoria.autopilot.inner.EventJsonUtils;
import com.bravoria.autopilot.util.AutopilotLog;
import com.google.gson.JsonObject;
import com.tormerio.commons.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class EventDbHelper extends SQLiteOpenHelper {
    /**
     * These receive event JSON as a Bundle under "data" in debug mode, primary on insert and
     * secondary on delete. Nothing here assigns them; any failure to send, including an unset
     * messenger, is caught and printed.
     */
    public static Messenger primaryMessenger ;
    public static Messenger secondaryMessenger ;
    private Context context;

    public EventDbHelper(Context context) {
        super(context, "AutoPilot.db", null, 3);
        this.context = context;
    }

    /**
     * The query must return the EVENT_ID, EVENT_JSON and TIMESTAMP columns, and each row is mapped
     * to an EventRecord. A read error stops the loop and is logged, and the rows read so far are
     * still returned; the cursor is always closed.
     */
    private List<EventRecord> queryEvents(String queryString) {
        Cursor cursor = getWritableDatabase().rawQuery(queryString, null);
        List<EventRecord> events = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                EventRecord record = new EventRecord(cursor.getLong(cursor.getColumnIndex("EVENT_ID"))
                        , cursor.getString(cursor.getColumnIndex("EVENT_JSON"))
                        , cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
                events.add(record);
            }
        } catch (Exception ex) {
            AutopilotLog.log("EventDBHelper.err:" + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }


    /**
     * 插入 event 数据前删除最旧的数据，只保留最新的3000条
     */
    private void trimOldEvents() {
        // Keeps the 3000 newest rows by TIMESTAMP. With 3005 rows the subquery takes LIMIT 3005
        // OFFSET 3000 of the descending order, which is the 5 oldest ids, and deletes them; at
        // 3000 rows or fewer the COUNT guard deletes nothing.
        StringBuilder sql = new StringBuilder("DELETE FROM ").append("TABLE_EVENTS")
                .append(" WHERE (SELECT COUNT(").append("EVENT_ID")
                .append(") FROM ").append("TABLE_EVENTS").append(")> ").append(3000)
                .append(" AND ").append("EVENT_ID")
                .append(" IN (SELECT ").append("EVENT_ID")
                .append(" FROM ").append("TABLE_EVENTS").append(" ORDER BY ").append("TIMESTAMP")
                .append(" desc").append(" LIMIT (SELECT COUNT (").append("EVENT_ID")
                .append(") FROM ").append("TABLE_EVENTS").append(") OFFSET ").append(3000)
                .append(" ) ");
        // Errors are printed and swallowed, so a failed trim does not stop the insert.
        try {
            getWritableDatabase().execSQL(sql.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createEventIndex(SQLiteDatabase db, String tableName, String eventId) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE INDEX IF NOT EXISTS ").append(tableName).append("_").append(eventId).append("_index")
                .append(" ON ").append(tableName)
                .append("(").append(eventId).append(");");
        // IF NOT EXISTS lets the same index creation run from both onCreate and onUpgrade without
        // failing.
        db.execSQL(builder.toString());
    }

    /**
     * 获取不需要 fix 且 EVENT_ID 不在 events 中的数据，按时间排序
     */
    public List<EventRecord> getUnfixedEvents(List<EventRecord> events) {
        // Only rows with NEED_TO_FIX 0 are selected, ordered oldest first.
        StringBuilder sql = new StringBuilder("SELECT ").append("EVENT_ID").append(",")
                .append("EVENT_JSON").append(",")
                .append("TIMESTAMP")
                .append(" FROM ").append("TABLE_EVENTS")
                .append(" WHERE ").append("NEED_TO_FIX").append("=").append("0 ");
        // Ids the caller already holds are left out with NOT IN, so records 4 and 9 give NOT
        // IN(4,9) once the trailing comma is removed; an empty list adds no clause.
        if (events.size() > 0) {
            sql.append(" AND ").append("EVENT_ID").append(" NOT IN(");
            for (EventRecord record : events) {
                sql.append(record.eventId).append(",");
            }
            sql.deleteCharAt(sql.length() - 1);
            sql.append(") ");
        }
        sql.append(" ORDER BY ").append("TIMESTAMP");
        List<EventRecord> ev = queryEvents(sql.toString());
        return ev;
    }

    public void insertEvent(JsonObject jsonObject) {
        boolean needToFix = false;
        // A needToFix member that is not a boolean is printed and treated as false.
        if (jsonObject.has("needToFix")) {
            try {
                needToFix = jsonObject.get("needToFix").getAsBoolean();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SQLiteDatabase db = getWritableDatabase();
        // The trim and the insert run inside one transaction on the helper's database.
        db.beginTransaction();
        try {
            String sql = "INSERT INTO " + "TABLE_EVENTS"
                    + "(" + "EVENT_JSON" + ","
                    + "NEED_TO_FIX" + ","
                    + "TIMESTAMP" + ")"
                    + " values(?,?,?)";
            // Trimming runs before the new row goes in, so the table can hold 3001 rows until the
            // next insert.
            trimOldEvents();
            SQLiteStatement statement = db.compileStatement(sql);
            // An insert error is logged with the formatted JSON and swallowed. The transaction is
            // still marked successful, so the trim is committed even when the new row was not
            // written.
            try {
                statement.bindString(1, jsonObject.toString());
                statement.bindLong(2, needToFix ? 1 : 0);
                // TIMESTAMP is the local insert time in milliseconds; it orders the select queries
                // and decides which rows the trim removes.
                statement.bindLong(3, System.currentTimeMillis());
                statement.executeInsert();
                statement.clearBindings();
            } catch (Exception e) {
                AutopilotLog.log("insertEvent err:" + e.getMessage() + " json:" + EventJsonUtils.formatJson(jsonObject));
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
            // The debug copy is sent inside the transaction, before commit.
            if (Logger.isDebugMode()) {
                try {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("data", jsonObject.toString());
                    message.obj = bundle;
                    if (primaryMessenger.getBinder().isBinderAlive()) {
                        primaryMessenger.send(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 获取需要 fix 且 EVENT_ID 不在 events 中的数据，按时间排序
     */
    public List<EventRecord> getEventsToFix(List<EventRecord> events) {
        // Same query as getUnfixedEvents but for rows with NEED_TO_FIX 1, with the same id
        // exclusion and ordering.
        StringBuilder sql = new StringBuilder("SELECT ").append("EVENT_ID").append(",").append("EVENT_JSON").append(",").append("TIMESTAMP")
                .append(" FROM ").append("TABLE_EVENTS").append(" WHERE ").append("NEED_TO_FIX").append("=").append("1");
        if (events.size() > 0) {
            sql.append(" AND ").append("EVENT_ID").append(" NOT IN(");
            for (EventRecord l : events) {
                sql.append(l.eventId).append(",");
            }
            sql.deleteCharAt(sql.length() - 1);
            sql.append(") ");
        }
        sql.append(" ORDER BY ").append("TIMESTAMP");
        List<EventRecord> ev = queryEvents(sql.toString());
        return ev;
    }

    /**
     * 按 event_Id 删除 Events 数据
     */
    public void deleteEvents(List<EventRecord> events) {
        // Null or empty input returns before any database work.
        if (events == null || events.size() == 0) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        // Ids are collected into a comma list for IN(...), such as 4,9. In debug mode each
        // record's JSON also goes to secondaryMessenger, before the delete runs.
        for (EventRecord id : events) {
            sql.append(id.eventId).append(",");
            if (Logger.isDebugMode()) {
                try {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("data", id.eventJson);
                    message.obj = bundle;
                    if (secondaryMessenger.getBinder().isBinderAlive()) {
                        secondaryMessenger.send(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        // Drops the trailing comma left by the loop.
        sql.deleteCharAt(sql.length() - 1);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The debug copy and the delete share one transaction: if either throws, the error is
            // logged, both are rolled back, and the rows stay in TABLE_EVENTS. Only unfixed rows
            // are copied into the debug table.
            if (Logger.isDebugMode()) {
                String sqlInsert = "INSERT INTO " + "TABLE_EVENTS_LOG_DEBUG" + "  SELECT * from " + "TABLE_EVENTS" + " WHERE"
                        + " " + "EVENT_ID" + " IN(" + sql + ") AND " + "NEED_TO_FIX" + "=0";
                db.execSQL(sqlInsert);
            }
            String sqlDelete = "DELETE from " + "TABLE_EVENTS" + " WHERE " + "EVENT_ID" + " IN(" + sql + ")";
            db.execSQL(sqlDelete);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AutopilotLog.log("EventDBHelper.ignore:" + e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // NEED_TO_FIX defaults to 0, so a row counts as unfixed unless insertEvent binds 1.
        String sqlEventTable = "CREATE TABLE IF NOT EXISTS "
                + "TABLE_EVENTS" + " (" + "EVENT_ID"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "EVENT_JSON"
                + " TEXT, " + "TIMESTAMP"
                + " LONG, " + "NEED_TO_FIX"
                + " INTEGER DEFAULT 0, "
                + " CONSTRAINT EVENT_ID_unique UNIQUE (EVENT_ID))";
        db.execSQL(sqlEventTable);
        createEventIndex(db, "TABLE_EVENTS", "EVENT_ID");
        // The debug table exists only if debug mode was on when the database was created, or when
        // it was upgraded from version 2 or lower.
        if (Logger.isDebugMode()) {
            String sqlEventTableDBG = "CREATE TABLE IF NOT EXISTS "
                    + "TABLE_EVENTS_LOG_DEBUG" + " (EVENT_ID"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, EVENT_JSON"
                    + " TEXT, TIMESTAMP"
                    + " LONG, NEED_TO_FIX"
                    + " INTEGER DEFAULT 0, "
                    + " CONSTRAINT EVENT_ID_unique UNIQUE (EVENT_ID))";
            db.execSQL(sqlEventTableDBG);
            createEventIndex(db, "TABLE_EVENTS_LOG_DEBUG", "EVENT_ID");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AutopilotLog.log("try to upgrade db from oldVersion:" + oldVersion + " to newVersion:" + newVersion);
        // Cases fall through. A version 1 database gets the NEED_TO_FIX column and then runs the
        // version 2 step, a version 2 database runs only the debug-table step, and version 3 needs
        // nothing.
        switch (oldVersion) {
            case 1:
                // Existing rows get NEED_TO_FIX 0 from the column default.
                String sql = "ALTER TABLE TABLE_EVENTS ADD COLUMN NEED_TO_FIX INTEGER DEFAULT 0;";
                AutopilotLog.log("sql:" + sql);
                db.execSQL(sql);
                oldVersion = 2;
                AutopilotLog.log("upgrade to " + oldVersion + " succeed.");
            case 2:
                if (Logger.isDebugMode()){
                    String sqlEventTableDBG = "CREATE TABLE IF NOT EXISTS "
                            + "TABLE_EVENTS_LOG_DEBUG" + " (EVENT_ID"
                            + " INTEGER PRIMARY KEY AUTOINCREMENT, EVENT_JSON"
                            + " TEXT, TIMESTAMP"
                            + " LONG, NEED_TO_FIX"
                            + " INTEGER DEFAULT 0, "
                            + " CONSTRAINT EVENT_ID_unique UNIQUE (EVENT_ID))";
                    db.execSQL(sqlEventTableDBG);
                    createEventIndex(db, "TABLE_EVENTS_LOG_DEBUG", "EVENT_ID");
                }
                oldVersion = 3;
                AutopilotLog.log("upgrade to " + oldVersion + " succeed.");
            case 3:
            default:
                break;
        }
    }


}
