/*
 * A RadioGroup set to horizontal after the XML attributes are applied, so its buttons sit in a row
 * whatever the layout file says.
 */
package com.renvenia.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The segmented control of the settings rows: a RadioGroup whose buttons sit side by side.
 */
public class SegmentedRadioGroup extends RadioGroup {
    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }
}
