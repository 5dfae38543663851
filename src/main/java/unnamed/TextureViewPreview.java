/*
 * Supplies a preview surface backed by a TextureView to the PreviewBase machinery. createView
 * inflates the texture layout, inserts it as the parent's first child, and forwards the texture's
 * available, resized and destroyed callbacks to the base class. getSurface wraps the current
 * SurfaceTexture in a Surface on demand, and resize keeps the texture's buffer size in step with
 * the view size.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

public final class TextureViewPreview extends PreviewBase {
    private Surface surface;

    @Override
    final Object getRenderTarget() {
        return surfaceTexture();
    }

    public TextureViewPreview(Context context, ViewGroup parent) {
        super(context, parent);
    }

    @NonNull
    private TextureView createTextureView(Context context, ViewGroup parent) {
        View parentView = LayoutInflater.from(context).inflate(R.layout.cameraview_texture_view, parent, false);
        parent.addView(parentView, 0);
        TextureView result = (TextureView) parentView.findViewById(R.id.texture_view);
        result.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                TextureViewPreview.this.onSurfaceAvailable(width, height);
            }

            @Override
            public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                TextureViewPreview.this.onSurfaceSizeChanged(width, height);
            }

            @Override
            public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                TextureViewPreview.this.onSurfaceDestroyed();
                return true;
            }

            @Override
            public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        return result;
    }

    @Override
    final Surface getSurface() {
        // Created from the current texture and cached until that texture is destroyed.
        if (this.surface == null) {
            this.surface = new Surface(surfaceTexture());
        }
        return this.surface;
    }

    @Override
    final Class<SurfaceTexture> getSurfaceClass() {
        return SurfaceTexture.class;
    }

    private SurfaceTexture surfaceTexture() {
        return ((TextureView) this.previewView).getSurfaceTexture();
    }

    @Override
    @TargetApi(15)
    final void resize(int width, int height) {
        super.resize(width, height);
        // The texture exists only after onSurfaceTextureAvailable, so a resize before that changes
        // only the base-class size; setDefaultBufferSize requires API 15.
        if (((TextureView) this.previewView).getSurfaceTexture() != null) {
            ((TextureView) this.previewView).getSurfaceTexture().setDefaultBufferSize(width, height);
        }
    }

    @Override
    @NonNull
    protected final View createView(Context context, ViewGroup parent) {
        View parentView = LayoutInflater.from(context).inflate(R.layout.cameraview_texture_view, parent, false);
        // Index 0 puts the inflated layout first among the parent's children, so it draws beneath
        // any siblings.
        parent.addView(parentView, 0);
        TextureView result = (TextureView) parentView.findViewById(R.id.texture_view);
        result.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                TextureViewPreview.this.onSurfaceAvailable(width, height);
            }

            @Override
            public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                TextureViewPreview.this.onSurfaceSizeChanged(width, height);
            }

            @Override
            public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                TextureViewPreview.this.onSurfaceDestroyed();
                // The release follows the base-class callback, and the field is cleared so that
                // the next getSurface wraps the new texture rather than a dead one.
                if (TextureViewPreview.this.surface != null) {
                    TextureViewPreview.this.surface.release();
                    TextureViewPreview.this.surface = null;
                }
                // Returning true lets TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        return result;
    }
}
