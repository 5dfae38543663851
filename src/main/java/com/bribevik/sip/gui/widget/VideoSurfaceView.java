/*
 * Surface view sized to the video. setVideoSize records the stream's size, fixes the surface
 * buffer to it and asks for a new layout. onMeasure then shrinks one side of the offered space so
 * the view keeps the video's aspect ratio.
 */
package com.bribevik.sip.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Surface for the remote video. Once the video size is known it measures itself to the largest
 * size that fits its bounds with the video's aspect ratio.
 */
public class VideoSurfaceView extends SurfaceView {

    private int videoWidth = 0;
    private int videoHeight = 0;

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVideoSize(int width, int height) {
        // Receiving the same size again causes no relayout.
        if (width == videoWidth && height == videoHeight) return;
        videoWidth = width;
        videoHeight = height;
        // A zero or negative size is still stored but leaves the buffer as it was; measuring then
        // just uses the offered space.
        if (width > 0 && height > 0) {
            getHolder().setFixedSize(width, height);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares the two ratios by cross-multiplying in long to avoid overflow. Example:
            // space 1080x1920 and video 640x480 give 640*1920 > 1080*480, so the height becomes
            // 1080*480/640 = 810.
            if ((long) videoWidth * height > (long) width * videoHeight) {
                height = (int) ((long) width * videoHeight / videoWidth);
            } else {
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }
}
