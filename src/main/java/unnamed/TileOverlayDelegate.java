/*
 * Wraps a remote tile overlay proxy and forwards id, title and remove calls, turning every
 * RemoteException into an unchecked RuntimeRemoteException. Equality and hashing are decided by
 * the remote side, so they stay consistent with each other but each one costs a remote call.
 */
package unnamed;

import android.os.RemoteException;

import androidx.annotation.NonNull;

public final class TileOverlayDelegate {
    private final ITileOverlay delegate;

    public TileOverlayDelegate(ITileOverlay delegate) {
        // Stored through Preconditions.checkNotNull because each method dereferences this field
        // without its own check.
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    @NonNull
    private String getId() {
        try {
            return this.delegate.getId();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @NonNull
    private String getTitle() {
        try {
            return this.delegate.getTitle();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void remove() {
        try {
            this.delegate.remove();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

	@Override
	public final boolean equals(Object object) {
		// A null or foreign object fails the instanceof test and returns false without a remote
		// call.
		if (!(object instanceof TileOverlayDelegate)) {
			return false;
		}
		try {
			// Two wrappers are equal when the remote side says their proxies refer to the same
			// overlay.
			return this.delegate.equalsRemote(((TileOverlayDelegate) object).delegate);
		} catch (RemoteException e) {
			throw new RuntimeRemoteException(e);
		}
	}

	@Override
	public final int hashCode() {
		try {
			return this.delegate.hashCodeRemote();
		} catch (RemoteException e) {
			throw new RuntimeRemoteException(e);
		}
	}
}
