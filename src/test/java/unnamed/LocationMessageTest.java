/*
 * Runs a location message both ways through ChatActivity. The test taps the location attachment,
 * grants the location permission, and hands back a place as the map's result. It then waits for
 * that place to appear in the message and attachment stores. Next it pushes an incoming stanza
 * that carries a place straight into XmppStanzaListener. It waits for the stanza's row to render
 * as a place and clicks it to check the geo: view intent. setUp clears the peer's stored messages
 * and sets the account, so that the helpers searching the stores and the list see only this test's
 * messages.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevik.sip.gui.activities.ChatActivity;
import com.bribevik.sip.gui.activities.MapActivity;

import net.vtr.softphone.R;

import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.ChatUiChatTest.waitUntil;

/**
 * The location item opens the map, the picked place is sent as a location
 * message, and a place received from the peer shows its name and address and opens a geo: view.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationMessageTest {

    /**
     * The conversation's JID; the incoming stanza is sent from this JID plus a resource.
     */
    private static final String PEER = "bob@localhost";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Removes earlier messages, so a place left by an earlier test can't satisfy storedPlace
        // or rowOf.
        MessageStore.deleteMessagesForJid(app, PEER);
        // The username and server set here make the account's own address, the one the incoming
        // stanza is addressed to.
        AppConfig.getInstance().setStringById(R.string.xmpp_username, "alice");
        AppConfig.getInstance().setStringById(R.string.xmpp_server, "localhost");
        AppConfig.getInstance().setStringById(R.string.google_play_instance_id, "chat-test-device");
    }

    @Test
    public void pickedPlaceIsSentAndAReceivedPlaceOpensAGeoView() throws Exception {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("destination_number", PEER);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Advances the main looper by one second so the screen's posted startup work has run
        // before the click.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        chat.findViewById(R.id.attachment_location).performClick();
        // the location permission is asked first; once granted, the map opens
        ShadowActivity.PermissionsRequest ask = shadowOf(chat).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask.requestedPermissions[0]);
        shadowOf(app).grantPermissions(ask.requestedPermissions);
        // Robolectric does not call the permission callback itself; calling it with
        // PERMISSION_GRANTED is what makes the chat start the map for a result.
        chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult map = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MapActivity.class.getName(), map.intent.getComponent().getClassName());

        // MapActivity's answer for a tapped place: phone = name, url = address, name = place id
        NearbyPlace place = new NearbyPlace();
        place.placeId = "place-1";
        place.placeName = "Town Hall";
        place.placeAddress = "1 Market Square";
        place.latitude = 52.5206;
        place.longitude = 13.4098;
        // Delivers the result against the map's intent, so it reaches the chat under the request
        // code the chat used.
        shadowOf(chat).receiveResult(map.intent, Activity.RESULT_OK, new Intent().putExtra("extra_geo_location", place));

        // The place is sent and stored off the main thread, so the test polls the stores until it
        // shows up.
        waitUntil(() -> storedPlace("Town Hall") != null);
        ChatAttachment sent = storedPlace("Town Hall");
        assertEquals("text/geolocation", sent.mimeType);
        assertEquals("1 Market Square", sent.address);
        // The sent JSON has the same fields, in the same order, as the incoming location below:
        // lat, long, name, address.
        assertEquals("{\"lat\":52.5206,\"long\":13.4098,\"name\":\"Town Hall\",\"address\":\"1 Market Square\"}", sent.toGeoJson());

        // the peer's app sends a place back, as SendMessageTask writes it
        Message stanza = new Message(JidCreate.from("alice@localhost"), Message.Type.chat);
        stanza.setFrom(JidCreate.from(PEER + "/phone"));
        stanza.setStanzaId("geo-in-1");
        OutOfBandData oob = new OutOfBandData();
        oob.mimeType = "text/geolocation";
        oob.location = "{\"lat\":48.8584,\"long\":2.2945,\"name\":\"Tower\",\"address\":\"Champ de Mars\"}";
        stanza.addExtension(oob);
        // Passing the stanza straight to the listener needs no connection; the listener stores it
        // and updates the open chat.
        XmppStanzaListener.getInstance().processStanza(stanza);

        ListView list = chat.findViewById(android.R.id.list);
        // The incoming row appears asynchronously; rowOf keeps returning -1 until it renders with
        // a place holder.
        waitUntil(() -> rowOf(list, "Tower") >= 0);
        int position = rowOf(list, "Tower");
        // A null convertView makes the adapter build a fresh row, so the place fields read below
        // come from this message alone.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals("Tower", ((TextView) row.findViewById(R.id.tvPlaceName)).getText().toString());
        assertEquals("Champ de Mars", ((TextView) row.findViewById(R.id.tvAddressLine)).getText().toString());

        list.performItemClick(row, position, position);
        Intent geo = shadowOf(chat).getNextStartedActivity();
        assertNotNull(geo);
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The received coordinates 48.8584, 2.2945 go into the q parameter with zoom 23, while the
        // centre stays at 0,0.
        assertEquals("geo:0,0?q=48.8584,2.2945&z=23", geo.getDataString());
    }

    /**
     * Joins the two stores: messages are read newest-first up to 30, with a limit one minute in
     * the future so that just-stamped rows count. Each message's attachment is then looked up by
     * messageId. Returns the first attachment with the given name, or null if none has it.
     */
    private ChatAttachment storedPlace(String name) {
        HashMap<String, ChatAttachment> attachments = AttachmentStore.getAttachments(app);
        for (ChatMessage m : MessageStore.getMessagesBefore(app, PEER, System.currentTimeMillis() + 60_000, 30)) {
            ChatAttachment attachment = attachments.get(m.messageId);
            if (attachment != null && name.equals(attachment.name)) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * Finds the first incoming message whose attachment has this name. Its position is returned
     * only if its freshly built view carries a PlaceViewHolder, otherwise -1, so a row not yet
     * rendered as a place is not counted. With no match it returns -1.
     */
    private static int rowOf(ListView list, String placeName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatMessage && ((ChatMessage) item).isIncoming()
                    && ((ChatMessage) item).attachment != null && placeName.equals(((ChatMessage) item).attachment.name)) {
                return list.getAdapter().getView(i, null, list).getTag() instanceof PlaceViewHolder ? i : -1;
            }
        }
        return -1;
    }
}
