/*
 * Adapts a list of CallHistory rows to list items that show an image, a contact name and the phone
 * number. For each row, getView reuses or inflates the item layout, gets the cached child views
 * from getViewHolder, and looks the phone number up in the application's contacts map. A matching
 * contact with an avatar shows that photo cropped to a circle. A match without one shows a round
 * badge of up to two initials, and an unknown number shows a blank name and a badge of its first
 * character.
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
import com.veldatro.android.CallHistory;
import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.Utils;
import com.veldatro.android.commons.ContactItem;
import com.veldatro.android.commons.ContactsWork;

import java.util.Collections;
import java.util.List;

public class RecentListAdapter extends ArrayAdapter<CallHistory> {

    private int layoutResource;
    /**
     * Holds the same list that is passed to the constructor and handed to ArrayAdapter, so
     * getItems exposes the adapter's backing data.
     */
    private List<CallHistory> items = Collections.emptyList();
    private LayoutInflater inflater;
    private MyApplication application = MyApplication.getInstance();

    private ColorGenerator generator = ColorGenerator.MATERIAL; // or use DEFAULT

    public RecentListAdapter(Context context, int layoutResourceId, List<CallHistory> data) {
        super(context, layoutResourceId, data);
        layoutResource = layoutResourceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View workingView;
        // A null convertView means no recycled row is available. Otherwise an old row is rebound,
        // so the branches below overwrite the name and image it may still show.
        if (convertView == null) {
            workingView = inflater.inflate(layoutResource, null);
        } else {
            workingView = convertView;
        }

        ViewHolder viewHolder = getViewHolder(workingView);

        CallHistory item = getItem(position);

        // The lookup uses the exact phone string, so a number stored in a different format from
        // the contact key falls through to the unknown-number branch.
        ContactItem savedContact = application.getContactsMap().get(item.getPhone());

        if (savedContact != null) {
            viewHolder.userName.setText(savedContact.getNickName());

            if (savedContact.getAvatar() != null && !savedContact.getAvatar().isEmpty()) {
                Bitmap contactImage = ContactsWork.queryContactImage(savedContact.getAvatar(), getContext());

                // If the image query returns null the row's image is cleared.
                if (contactImage != null) {
                    contactImage = Utils.getCircularBitmap(contactImage);
                }
                viewHolder.userImage.setImageBitmap(contactImage);


            }else {
                // Initials are the first character of the nickname plus the character after the
                // first space. For "John Smith", the substring from the space is " Smith", which
                // gives "JS". For "John ", only " " remains, its length is 1, and the badge shows
                // "J".
                String name = savedContact.getNickName();
                String firstLetter = name.substring(0, 1);
                String secondeLetter = "";
                if(name.contains(" ")) {
                    name = name.substring(name.indexOf(" "));
                    Log.d("CallerIdActivity", name);
                    if (name.length() > 1) {
                        secondeLetter = name.substring(1, 2);
                    }
                }
                String fullLetter = firstLetter+secondeLetter;
                // The color is derived from the initials text, so equal initials get the same
                // badge color.
                int color = generator.getColor(fullLetter);
                TextDrawable drawable = TextDrawable.builder()
                        .beginConfig()
                        .fontSize(80)
                        .toUpperCase()
                        .endConfig()
                        .buildRound(fullLetter, color);

                viewHolder.userImage.setImageDrawable(drawable);
            }

        } else {
            viewHolder.userName.setText("");
            // Unknown numbers use the first character of the phone string as both the color key
            // and the badge text.
            int color = generator.getColor(item.getPhone().substring(0, 1));
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .fontSize(80)
                    .toUpperCase()
                    .endConfig()
                    .buildRound(item.getPhone().substring(0, 1), color);

            viewHolder.userImage.setImageDrawable(drawable);

        }
        viewHolder.phone.setText(item.getPhone());

        return workingView;
    }

    public List<CallHistory> getItems() {
        return items;
    }

    private ViewHolder getViewHolder(View workingView) {
        Object tag = workingView.getTag();
        ViewHolder viewHolder;
        // Child views are looked up once per inflated row and cached in its tag, so later rebinds
        // skip findViewById.
        if (tag == null || !(tag instanceof ViewHolder)) {
            viewHolder = new ViewHolder();
            viewHolder.userImage = (ImageView) workingView.findViewById(R.id.user_image);
            viewHolder.userName = (TextView) workingView.findViewById(R.id.user_name);
            viewHolder.phone = (TextView) workingView.findViewById(R.id.phone);
            workingView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) tag;
        }
        return viewHolder;
    }

    private class ViewHolder {
        ImageView userImage;
        TextView userName;
        TextView phone;

    }


}
