/*
 * Image view for a keypad key that carries a string value taken from the layout's custom value
 * attribute, read once in the constructor.
 */
package com.veldatro.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhoneKeypadButton extends ImageView{

	private String value;
	
    public PhoneKeypadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
       
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PhoneKeypadButton, 0, 0);
        
        // The value stays null if the layout does not set it.
        value = a.getString(R.styleable.PhoneKeypadButton_value);
        // Returns the attribute array to the system; the value string has already been read out.
        a.recycle();
    }
    public String getValue(){
    	return value;
    }
}
