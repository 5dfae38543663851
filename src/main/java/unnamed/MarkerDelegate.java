/*
 * Wraps a remote marker proxy and forwards each property read or write to it, turning every
 * RemoteException into an unchecked RuntimeRemoteException. Equality and hashing are settled by
 * the remote side through equalsRemote and hashCodeRemote, not by comparing local fields. Icons
 * and tags cross the boundary as ObjectWrapper values. Apart from the constructor, equals and
 * hashCode, its methods are private.
 */
package unnamed;

import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

public final class MarkerDelegate {
    /**
     * This is the single proxy that every method calls, and no local copy of marker state is kept.
     */
    private final IMarkerDelegate delegate;

	public MarkerDelegate(IMarkerDelegate delegate) {
		// Stored through Preconditions.checkNotNull because every method below dereferences this
		// field without its own null check.
		this.delegate = Preconditions.checkNotNull(delegate);
	}

    private void remove() {
        try {
            this.delegate.remove();
        } catch (RemoteException e) {
            // The RemoteException is kept as the cause, and the same conversion is repeated in
            // every method so callers never handle a checked exception.
            throw new RuntimeRemoteException(e);
        }
    }

	private String getId() {
		try {
			return this.delegate.getId();
		} catch (RemoteException e) {
			throw new RuntimeRemoteException(e);
		}
	}

    private void setPosition(@NonNull LatLng position) {
        // The @NonNull annotation is not enforced at runtime, so a null is rejected here before
        // any remote call is made.
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        try {
            this.delegate.setPosition(position);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

	private LatLng getPosition() {
		try {
			return this.delegate.getPosition();
		} catch (RemoteException e) {
			throw new RuntimeRemoteException(e);
		}
	}

    private void setRotation(float rotation) {
        try {
            this.delegate.setRotation(rotation);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private float getRotation() {
        try {
            return this.delegate.getRotation();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setIcon(@Nullable BitmapDescriptor icon) {
        try {
            // A null icon is forwarded as a null wrapper, while a non-null icon passes its wrapper
            // field, so the proxy never sees the BitmapDescriptor itself.
            if (icon == null) {
                this.delegate.setIcon(null);
                return;
            }
            ObjectWrapper objectWrapper = icon.wrapper;
            this.delegate.setIcon(objectWrapper);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Both anchor values are forwarded unchanged, and no range check is made on this side.
     */
    private void setAnchor(float anchorU, float anchorV) {
        try {
            this.delegate.setAnchor(anchorU, anchorV);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setInfoWindowAnchor(float anchorU, float anchorV) {
        try {
            this.delegate.setInfoWindowAnchor(anchorU, anchorV);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setTitle(@Nullable String title) {
        try {
            this.delegate.setTitle(title);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private String getTitle() {
        try {
            return this.delegate.getTitle();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setSnippet(@Nullable String snippet) {
        try {
            this.delegate.setSnippet(snippet);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private String getSnippet() {
        try {
            return this.delegate.getSnippet();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setDraggable(boolean draggable) {
        try {
            this.delegate.setDraggable(draggable);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private boolean isDraggable() {
        try {
            return this.delegate.isDraggable();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void showInfoWindow() {
        try {
            this.delegate.showInfoWindow();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void hideInfoWindow() {
        try {
            this.delegate.hideInfoWindow();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private boolean isInfoWindowShown() {
        try {
            return this.delegate.isInfoWindowShown();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setVisible(boolean visible) {
        try {
            this.delegate.setVisible(visible);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private boolean isVisible() {
        try {
            return this.delegate.isVisible();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setFlat(boolean flat) {
        try {
            this.delegate.setFlat(flat);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private boolean isFlat() {
        try {
            return this.delegate.isFlat();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

	@Override
	public final boolean equals(Object other) {
		// instanceof is also false for null, so equals(null) returns false without a remote call.
		if (!(other instanceof MarkerDelegate)) {
			return false;
		}
		try {
			// Two wrappers around different proxy objects can still be equal when the remote side
			// reports that they refer to the same marker.
			return this.delegate.equalsRemote(((MarkerDelegate) other).delegate);
		} catch (RemoteException e) {
			throw new RuntimeRemoteException(e);
		}
	}

	@Override
	public final int hashCode() {
		try {
			// The hash also comes from the remote side, which keeps it consistent with equals, but
			// each use as a hash key costs a remote call and may throw RuntimeRemoteException.
			return this.delegate.hashCodeRemote();
		} catch (RemoteException e) {
			throw new RuntimeRemoteException(e);
		}
	}

    private void setAlpha(float alpha) {
        try {
            this.delegate.setAlpha(alpha);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private float getAlpha() {
        try {
            return this.delegate.getAlpha();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setZIndex(float zIndex) {
        try {
            this.delegate.setZIndex(zIndex);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private float getZIndex() {
        try {
            return this.delegate.getZIndex();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setTag(@Nullable Object tag) {
        try {
            // The tag is wrapped here and unwrapped in getTag, so a value set through this class
            // comes back through the same wrapper helpers.
            this.delegate.setTag(ObjectWrapperUtils.wrap(tag));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Nullable
    private Object getTag() {
        try {
            return ObjectWrapperUtils.unwrap(this.delegate.getTag());
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
