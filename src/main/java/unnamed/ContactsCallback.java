/*
 * Callback contract for contact list loading and update notifications.
 */
package unnamed;

interface ContactsCallback {

    public void onContactsLoaded();

    public void onContactsUpdated(final MediaItemView.Listener listener);

}
