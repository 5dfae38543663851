// Stand-in for the Google Maps SDK client (not served): the map's side of a marker.
package unnamed;

import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public interface IMarkerDelegate {
    void remove() throws RemoteException;
    String getId() throws RemoteException;
    void setPosition(LatLng position) throws RemoteException;
    LatLng getPosition() throws RemoteException;
    void setRotation(float rotation) throws RemoteException;
    float getRotation() throws RemoteException;
    void setIcon(ObjectWrapper icon) throws RemoteException;
    void setAnchor(float anchorU, float anchorV) throws RemoteException;
    void setInfoWindowAnchor(float anchorU, float anchorV) throws RemoteException;
    void setTitle(String title) throws RemoteException;
    String getTitle() throws RemoteException;
    void setSnippet(String snippet) throws RemoteException;
    String getSnippet() throws RemoteException;
    void setDraggable(boolean draggable) throws RemoteException;
    boolean isDraggable() throws RemoteException;
    void showInfoWindow() throws RemoteException;
    void hideInfoWindow() throws RemoteException;
    boolean isInfoWindowShown() throws RemoteException;
    void setVisible(boolean visible) throws RemoteException;
    boolean isVisible() throws RemoteException;
    void setFlat(boolean flat) throws RemoteException;
    boolean isFlat() throws RemoteException;
    boolean equalsRemote(IMarkerDelegate other) throws RemoteException;
    int hashCodeRemote() throws RemoteException;
    void setAlpha(float alpha) throws RemoteException;
    float getAlpha() throws RemoteException;
    void setZIndex(float zIndex) throws RemoteException;
    float getZIndex() throws RemoteException;
    void setTag(ObjectWrapper tag) throws RemoteException;
    ObjectWrapper getTag() throws RemoteException;
}
