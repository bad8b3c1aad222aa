/*
 * An edit text that strips a fixed set of characters from typed or pasted text and caps its
 * length. Each constructor sets a default limit of 100 and then calls initAttributes. That method
 * reads an XML maxLength, falling back to 50 when attributes exist but omit it, and installs both
 * filters; a later setFilters call replaces them.
 */
package com.welratec.btrackdriver.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.AttributeSet;

public class MyEditText extends AppCompatEditText {
    /**
     * Construction from code keeps 100; construction from XML uses the maxLength attribute or 50.
     * For example, inflating from XML without the attribute gives a limit of 50.
     */
    private int maxLength;


    public MyEditText(Context context) {
        super(context);
        this.maxLength = 100;
        initAttributes(context, null);
    }

    public MyEditText(Context context, AttributeSet attr) {
        super(context, attr);
        this.maxLength = 100;
        initAttributes(context, attr);
    }

    public MyEditText(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.maxLength = 100;
        initAttributes(context, attr);
    }

    // Rejects input containing any of the listed special characters
    InputFilter charFilter = (source, start, end, dest, dstart, dend) -> {
        // When any listed character appears in the new text, the result is the new text without the
        // listed characters. Returning null keeps the input as typed.
        char[] invalidChars = {39, 34, 37, 38, 60, 62, 36, 65509, 8377, 8364, '"', '\\'};
        // Scans only the inserted range from start to end. The first listed character found causes
        // every listed character in that range to be removed, so pasted text containing two of
        // them loses both.
        for (int i = start; i < end; i++) {
            if (new String(invalidChars).contains(String.valueOf(source.charAt(i)))) {
                return source.subSequence(start, end).toString().replaceAll("[" + java.util.regex.Pattern.quote(new String(invalidChars)) + "]", "");
            }
        }
        return null;
    };

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, com.welratec.btrackdriver.R.styleable.MyEditText, 0, 0);
            try {
                this.maxLength = typedArray.getInt(com.welratec.btrackdriver.R.styleable.MyEditText_maxLength, 50);
            } finally {
                typedArray.recycle();
            }
        }
        // The character filter runs before the length filter, so stripped characters do not count
        // toward the limit.
        setFilters(new InputFilter[]{charFilter, new InputFilter.LengthFilter(this.maxLength)});
    }
}
