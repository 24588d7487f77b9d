/*
 * Lists contacts with a nickname, their first phone number stripped of formatting characters, and
 * an avatar. The avatar is the contact photo, made circular, when the item has one, and otherwise
 * a round drawable of initials colored by those initials. Recycled row views are reused, with
 * their views cached in a tagged ViewHolder.
 */
package com.veldatro.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.veldatro.android.R;
import com.veldatro.android.Utils;
import com.veldatro.android.commons.ContactItem;
import com.veldatro.android.commons.ContactsWork;

import java.util.List;

public class ContactsListAdapter extends ArrayAdapter<ContactItem> {
    private Context ctx;
    private LayoutInflater inflater;
    private int layoutResource;
    private ColorGenerator generator = ColorGenerator.MATERIAL;

    public ContactsListAdapter(Context context, int resourceId, List<ContactItem> items) {
        super(context, resourceId, items);
        ctx = context;
        this.layoutResource = resourceId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View workingView;
        if (convertView == null) {
            workingView = inflater.inflate(layoutResource, null);
        } else {
            workingView = convertView;
        }

        ViewHolder viewHolder = getViewHolder(workingView);
        ContactItem item = getItem(position);

        viewHolder.nickName.setText(item.getNickName());
        List<String> numbers = item.getPhoneNumbers();
        if (numbers != null && !numbers.isEmpty()) {
            // Only the first number is shown, with spaces, plus signs and hyphens removed: "+1
            // 555-0100" becomes "15550100".
            viewHolder.phone.setText(numbers.get(0).replaceAll(" ", "").replaceAll("\\+", "").replaceAll("-", ""));
        } else {
            viewHolder.phone.setText("");
        }

        String avatar = item.getAvatar();
        if (avatar != null) {
            Bitmap ava = ContactsWork.queryContactImage(avatar, ctx);
            // The photo lookup can return null, and then the row's image is cleared.
            if (ava != null) {
                ava = Utils.getCircularBitmap(ava);
            }
            viewHolder.userImg.setImageBitmap(ava);

        } else {
            // Initials are the first character plus the character after the first space, so "Anna
            // Lee" gives "AL" and "Anna Maria Lee" gives "AM". A name ending in a space yields one
            // letter.
            String nick = item.getNickName();
            String letter = nick.substring(0, 1);
            String letter2 = "";
            if (nick.contains(" ")) {
                String last = nick.substring(nick.indexOf(" "));
                Log.d("CallerIdActivity", last);
                if (last.length() > 1)
                    letter2 = last.substring(1, 2);
            }
            String letters = letter + letter2;
            // The same letters always map to the same material color, so a contact keeps its color
            // across rows.
            int color = generator.getColor(letters);
            TextDrawable drawable = TextDrawable.builder().beginConfig().fontSize(80).toUpperCase().endConfig()
                    .buildRound(letters, color);
            viewHolder.userImg.setImageDrawable(drawable);
        }

        return workingView;
    }

    /**
     * Returns the tagged holder of a recycled view, or looks up the three views once and tags a
     * new holder.
     */
    private ViewHolder getViewHolder(View workingView) {
        Object tag = workingView.getTag();
        ViewHolder viewHolder;

        if ((tag != null) && (tag instanceof ViewHolder)) {
            viewHolder = (ViewHolder) tag;
        } else {
            viewHolder = new ViewHolder();

            viewHolder.nickName = (TextView) workingView.findViewById(R.id.nickNameView);
            viewHolder.phone = (TextView) workingView.findViewById(R.id.phone);
            viewHolder.userImg = (ImageView) workingView.findViewById(R.id.userImg);

            workingView.setTag(viewHolder);
        }

        return viewHolder;
    }

    private class ViewHolder {
        TextView nickName;
        TextView phone;
        ImageView userImg;
    }
}
