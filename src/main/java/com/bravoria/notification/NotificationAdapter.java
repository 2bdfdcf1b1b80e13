/*
 * RecyclerView adapter that lists notification entries, each row showing the message text and the
 * relative time text from getTimeText. The constructor sorts the given list in place, oldest
 * first, so the caller's own list is reordered too. Tapping any row calls show on the notification
 * config from CallManager, the same way whichever row is tapped.
 */
package com.bravoria.notification;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravoria.call.R;
import com.bravoria.call.config.CallManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
    /**
     * Ascending by time: entries at 100 and 50 come out as 50 then 100. Long.compare avoids the
     * overflow that subtracting two longs could cause.
     */
    private static final Comparator<NotificationData> TIME_ORDER = new Comparator<NotificationData>() {
        @Override
        public int compare(NotificationData lhs, NotificationData rhs) {
            return Long.compare(lhs.time, rhs.time);
        }
    };
    private ArrayList<NotificationData> items;

    public NotificationAdapter(ArrayList<NotificationData> items) {
        super();
        this.items = items;
        // A null list is not accepted here, because Collections.sort throws on it, even though
        // getItemCount allows null.
        Collections.sort(this.items, TIME_ORDER);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.acb_phone_notification_recyclerview_item, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.messageView.setText(items.get(position).text);
        holder.dateView.setText(items.get(position).getTimeText());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallManager.getInstance().getConfig()
                        .getNotificationConfig().show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Looks up both text views once per inflated row, so binding does not search the view tree
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView messageView;
        TextView dateView;

        public ViewHolder(View itemView) {
            super(itemView);

            messageView = (TextView) itemView.findViewById(R.id.message_content);
            dateView = (TextView) itemView.findViewById(R.id.message_date);
        }
    }
}
