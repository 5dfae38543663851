/*
 * Works like the location map view: an aspect-ratio image view kept as a separate type for the
 * place bubble, with no added behaviour.
 */
package com.bribevik.sip.gui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Static map image of a shared place (location with name and address) in a chat bubble.
 */
public class GeoPlaceImageView extends AspectRatioImageView {

    public GeoPlaceImageView(Context context) {
        super(context);
    }

    public GeoPlaceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
