package com.veldatro.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A dialpad key: a frame holding the key's dialpad_key_number and dialpad_key_letters views.
 */
public class DialpadKeyButton extends FrameLayout {

    /**
     * This two-argument constructor is the one used when the key is inflated from a layout XML.
     */
    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
