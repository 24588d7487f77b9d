/*
 * Lists call history entries, each with an avatar, nickname, phone and duration, under date
 * section headers. getView binds a row, then shows a header only where the formatted date changes
 * from the previous row. The avatar is the contact photo when the entry names one, and otherwise a
 * round drawable with one or two initials. The avatar frame bitmap is decoded once in the
 * constructor, and its size sets the avatar view size on each newly inflated row.
 */
package com.veldatro.android.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.veldatro.android.R;
import com.veldatro.android.Utils;
import com.veldatro.android.commons.ContactsWork;
import com.veldatro.android.domain.CallHistoryView;

import java.util.List;

public class CallHistoryListAdapter extends BaseAdapter {
    private static final String TAG = "CallHistoryAdapter";

    List<CallHistoryView> callHistories;
    protected Context ctx;

    private Bitmap background;

    private LayoutInflater inflater = null;
    private ColorGenerator generator = ColorGenerator.MATERIAL;

    public CallHistoryListAdapter(Context ctx, List<CallHistoryView> callHistories) {
        this.callHistories = callHistories;
        this.ctx = ctx;
        // Decoded once here; only its width and height are used, to size each row's avatar view.
        background = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.spisok_avatar_ramka);
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public TextView getSectionTextView(View rowView) {
        return (TextView) rowView.findViewById(R.id.sectionTextView);
    }

    @Override
    public int getCount() {
        return callHistories.size();
    }

    @Override
    public Object getItem(int i) {
        return callHistories.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderCallHistory holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_call_history, null);
            holder = new ViewHolderCallHistory();

            holder.userImg = (ImageView) convertView.findViewById(R.id.userImg);
            holder.nick = (TextView) convertView.findViewById(R.id.nick);
            holder.phone = (TextView) convertView.findViewById(R.id.phone);
            holder.duration = (TextView) convertView.findViewById(R.id.duration);

            // Sizing happens only at inflation, because recycled rows keep the layout params
            // already set.
            holder.userImg.getLayoutParams().height = background.getHeight();
            holder.userImg.getLayoutParams().width = background.getWidth();

            convertView.setTag(holder);
        } else {
            // A recycled row carries the holder tagged on it when it was inflated.
            holder = (ViewHolderCallHistory) convertView.getTag();
        }
        // A failure while binding is printed, and the row still gets its section header set below.
        try {
            String nick = callHistories.get(position).getNickName();
            String phone = callHistories.get(position).getPhone();
            String duration = callHistories.get(position).getDuration();

            String avatar = callHistories.get(position).getAvatar();
            if (avatar != null) {
                Bitmap ava = ContactsWork.queryContactImage(avatar, ctx);
                // When the contact photo lookup returns null, the image is cleared instead of
                // showing an older row's avatar.
                holder.userImg.setImageBitmap(ava == null ? null : Utils.getCircularBitmap(ava));
            } else {
                // The nickname is used when non-empty, otherwise the phone. Initials are the first
                // character plus the one after the first space: "Anna Lee" gives "AL", "Anna"
                // gives "A", and "Anna " gives "A" because nothing follows the space.
                String name = phone;
                if (nick != null && !nick.isEmpty())
                    name = nick;
                String letter = name.substring(0, 1);
                String letter2 = "";
                if (name.contains(" ")) {
                    String last = name.substring(name.indexOf(" "));
                    if (last.length() > 1)
                        letter2 = last.substring(1, 2);
                }
                String letters = letter + letter2;
                // The color is keyed on the letters, so the same initials always get the same
                // color.
                int color = generator.getColor(letters);
                TextDrawable drawable = TextDrawable.builder().beginConfig().fontSize(80).toUpperCase().endConfig()
                        .buildRound(letters, color);
                holder.userImg.setImageDrawable(drawable);
            }

            // A null nickname hides the field; an empty one keeps it visible with no text.
            if (nick != null) {
                holder.nick.setText(nick);
                holder.nick.setVisibility(View.VISIBLE);
            } else
                holder.nick.setVisibility(View.GONE);
            holder.phone.setText(phone);
            holder.duration.setText(duration);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first row always opens a group. Later rows open one only when their formatted date
        // differs from the previous row's, so equal dates share a header only while they are
        // adjacent.
        if (position == 0) {
            showSectionViewIfFirstItem(convertView, callHistories.get(position), position, true);
        } else {

            if (!callHistories.get(position).getFormatDate(ctx).equals(callHistories.get(position - 1).getFormatDate(ctx))) {
                showSectionViewIfFirstItem(convertView, callHistories.get(position), position, true);
            } else {
                showSectionViewIfFirstItem(convertView, callHistories.get(position), position, false);
            }
        }

        return convertView;
    }

    /**
     * Sets the header text only when the header is shown; a hidden header keeps its old text,
     * which is never visible.
     */
    public void showSectionViewIfFirstItem(View rowView, CallHistoryView item, int position, boolean newGroup) {
        TextView sectionTextView = getSectionTextView(rowView);
        LinearLayout group_ll = (LinearLayout) rowView.findViewById(R.id.group_ll);
        if (newGroup) {
            sectionTextView.setText(item.getFormatDate(ctx));
            group_ll.setVisibility(View.VISIBLE);
        } else {
            group_ll.setVisibility(View.GONE);
        }
    }
}
