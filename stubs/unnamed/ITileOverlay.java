// Stand-in for the Google Maps SDK client (not served): the map's side of a tile overlay.
package unnamed;

import android.os.RemoteException;

public interface ITileOverlay {
    String getId() throws RemoteException;

    String getTitle() throws RemoteException;

    void remove() throws RemoteException;

    boolean equalsRemote(ITileOverlay other) throws RemoteException;

    int hashCodeRemote() throws RemoteException;
}
