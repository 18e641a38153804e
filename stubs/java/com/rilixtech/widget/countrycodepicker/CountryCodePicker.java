package com.rilixtech.widget.countrycodepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/** Stand-in for the CountryCodePicker library (not served here): a plain spinner. */
public class CountryCodePicker extends Spinner {
    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
