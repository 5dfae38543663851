/*
 * Chat-bubble map image that only reuses its parent's aspect-ratio measuring and adds no behaviour
 * of its own.
 */
package com.bribevik.sip.gui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Static map image of a shared location in a chat bubble.
 */
public class GeoImageView extends AspectRatioImageView {

    public GeoImageView(Context context) {
        super(context);
    }

    public GeoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
