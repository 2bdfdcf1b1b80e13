/*
 * Process-wide store of incoming SMS notifications, grouped by sender title. onSmsReceived adds
 * each message, under the object lock, to the group whose title matches, or to a new
 * SmsNotificationGroup placed at the front. It also registers a receiver for ACTION_USER_PRESENT.
 * On the next unlock that receiver unregisters itself and starts NotificationMessageAlertActivity
 * in a new task. getGroups sorts the shared list newest first and returns the live list, and clear
 * empties every store and drops the receiver.
 */
package com.bravoria.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tormerio.app.framework.HSApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationCenter {

    /**
     * volatile so the double-checked getInstance publishes a fully built instance.
     */
    private static volatile NotificationCenter instance = null;

    // Newest group first
    private static final Comparator<NotificationGroup> GROUP_ORDER = new Comparator<NotificationGroup>() {
        @Override
        public int compare(NotificationGroup lhs, NotificationGroup rhs) {
            // The arguments are swapped to give descending order: groups last updated at 200 and
            // 100 sort as 200 then 100.
            return Long.compare(rhs.lastWhen, lhs.lastWhen);
        }
    };

    /**
     * Keeps the same receiver from being registered or unregistered twice; the flag is set before
     * the platform call.
     */
    private volatile boolean receiverRegistered = false;
    private ArrayList<NotificationInfo> notifications;
    private ArrayList<NotificationGroup> groups;
    private ArrayList<String> keys;

    private Map<String, List<String>> messagesByKey;

    private final BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                // Unregistering first means the alert starts once per unlock; the next SMS
                // registers the receiver again.
                unregisterUserPresent();
                Intent i = new Intent(context, NotificationMessageAlertActivity.class);
                // The receiver's context is not an activity, so NEW_TASK is needed to start one
                // from it.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(i);
            }
        }
    };

    private NotificationCenter() {
        groups = new ArrayList<>();
        notifications = new ArrayList<>();
        keys = new ArrayList<>();
        messagesByKey = new HashMap<>();
        registerUserPresent();
    }

    /**
     * Linear search by title using TextUtils.equals, so two null titles match. Returns null for a
     * null list or when nothing matches.
     */
    private NotificationGroup findGroup(List<NotificationGroup> list, String title) {
        if (list != null) {
            for (NotificationGroup g : list) {
                if (android.text.TextUtils.equals(g.title, title)) {
                    return g;
                }
            }
        }
        return null;
    }

    public static NotificationCenter getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (NotificationCenter.class) {
            if (instance != null) {
                return instance;
            }
            instance = new NotificationCenter();
        }
        return instance;
    }

    private synchronized void addSmsMessage(SmsNotification info) {
        registerUserPresent();
        NotificationGroup group = findGroup(groups, info.title);
        if (group != null) {
            // When a group with this title has another type, the message is dropped rather than
            // placed in a new group.
            if (group.type != 1) {
                return;
            }
        } else {
            group = new SmsNotificationGroup();
            // Inserted at index 0 so the newest group is first even before getGroups sorts the
            // list.
            groups.add(0, group);
        }

        // A new, empty group takes its title and lastWhen from this first message.
        group.addInfo(info);
        com.tormerio.commons.utils.Logger.debug("whatsapp", "sms msgs == " + groups);
    }

    private void unregisterUserPresent() {
        if (receiverRegistered) {
            try {
                receiverRegistered = false;
                HSApplication.getAppContext().unregisterReceiver(userPresentReceiver);
            } catch (Exception ignored) {
            }
        }
    }

    private void registerUserPresent() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter i = new IntentFilter();
            i.addAction(Intent.ACTION_USER_PRESENT);
            HSApplication.getAppContext().registerReceiver(userPresentReceiver, i);
        }
    }

    public void onSmsReceived(SmsNotification info) {
        addSmsMessage(info);
    }

    /**
     * Returns the shared list itself rather than a copy, so callers see later additions and
     * clears.
     */
    public synchronized ArrayList<NotificationGroup> getGroups() {
        Collections.sort(groups, GROUP_ORDER);
        return groups;
    }

    public synchronized void clear() {
        groups.clear();
        notifications.clear();
        keys.clear();
        messagesByKey.clear();
        // After clear, no unlock alert follows until another SMS arrives and registers the
        // receiver again.
        unregisterUserPresent();
    }
}
