/*
 * Holds the four views of one call history row, and is visible only inside the adapters package.
 */
package com.veldatro.android.adapters;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolderCallHistory {

    public ImageView userImg;

    public TextView nick;

    public TextView phone;

    public TextView duration;

}
