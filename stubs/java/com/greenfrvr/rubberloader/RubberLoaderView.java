package com.greenfrvr.rubberloader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** Stand-in for the RubberLoader library (not served here): a spinning progress bar. */
public class RubberLoaderView extends ProgressBar {
    public RubberLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    public void startLoading() {
        setVisibility(VISIBLE);
    }
}
