/*
 * Handles a MUC user message that may signal a room rename. If its muc#user extension carries only
 * status code 104 or none, the room info is fetched again and the subject is compared with the
 * stored description. A changed, non-blank subject is saved and a description-change event is
 * inserted. The subject is passed to onPostExecute, which refreshes the UI, posts the description
 * event and releases RENAME_ROOM mode; a blank or null result posts nothing and leaves the mode
 * held.
 */
package unnamed;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.QueryDatabaseMessageOverview;
import com.bribevik.sip.event.UpdateGroupChat;
import com.bribevik.xmpp.events.XmppUpdateRoomDescriptionEvent;

import java.io.IOException;
import java.io.StringReader;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jxmpp.jid.impl.JidCreate;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class RoomRenameTask extends EventAsyncTask<Void, Void, String> {

	// Attributes
	private final Message message;


	//================
	// EventAsyncTask
	//================


	public RoomRenameTask(final Message message) {
		this.message = message;
	}

	@Override
	protected final String doInBackground(final Void... params) {

		String result = null;

		// Proceed
		try {
			final MainApplication app = MainApplication.getInstance();
			// A message with any status code other than 104 is ignored: result stays null, so
			// onPostExecute does nothing.
			final boolean hasOtherStatusCode = hasOtherStatusCode(
				message.getExtension("http://jabber.org/protocol/muc#user").toXML(null)
			);
			if (app != null && !hasOtherStatusCode) {
				final String roomJid = JidUtils.getBareJid(StringUtils.maybeToString(message.getFrom()));
				final MultiUserChat muc = MultiUserChatManager.getInstanceFor(
					PresenceManager.getInstance().connection
				).getMultiUserChat(JidCreate.entityBareFrom(roomJid));
				// The cached room is looked up under the chat's own room JID string, then updated
				// in place from fresh room info, so room.subject holds the server's current
				// subject.
				final MucRoom room = ContactRoomCache.getInstance().getEntry(StringUtils.maybeToString(muc.getRoom()));
				final RoomInfo info = MultiUserChatManager.getInstanceFor(
					PresenceManager.getInstance().connection
				).getRoomInfo(JidCreate.entityBareFrom(roomJid));
				room.applyRoomInfo(info);
				final TimedEntry entry = RoomDatabase.getGroup(app, roomJid);

				// Handle room name change?
				if (ValueChecks.hasText(room.subject) && !ValueChecks.textEquals(room.subject, entry.description)) {
					RoomDatabase.updateDescription(app, roomJid, room.subject);
					GroupMessageStore.insertDescriptionChangeEvent(app, roomJid, room.subject);
				}
				// Returned even when the subject matched the stored description, so onPostExecute
				// still fires refresh events for an unchanged name.
				result = room.subject;
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public final void onPostExecute(final String result) {
		super.onPostExecute(result);

		// Proceed
		if (ValueChecks.hasText(result)) {

			// Update UI
			EventBus.getInstance().post(new QueryDatabaseMessageOverview().from(this));
			EventBus.getInstance().post(new UpdateGroupChat().from(this));

			// Post event
			EventBus.getInstance().post(new XmppUpdateRoomDescriptionEvent(result).from(this));

			AppModeManager.getInstance().release(AppModeManager.AppMode.RENAME_ROOM);
		}
	}

	/**
	 * Check if the XML contains any status element whose code is
	 * something other than 104.
	 *
	 * @param packetXml
	 *     The complete XML of a MucUser packet.
	 * @return
	 *     TRUE if the XML packet contains any other status code.
	 */
	private static boolean hasOtherStatusCode(final CharSequence packetXml) {
		// Returns true at the first code attribute, matched case-insensitively, whose value is not
		// 104; otherwise it walks to END_DOCUMENT and returns false. Example: status codes 104
		// then 170 give true, while a single 104 or no status gives false. A parse error is
		// printed and gives false.
		boolean result = false;
		try {

			// Init
			final XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			final XmlPullParser parser = parserFactory.newPullParser();
			parser.setInput(new StringReader(packetXml.toString()));
			int eventType = parser.getEventType();

			// Evaluate
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					final String name = parser.getName();
					if (name.equals("status")) {

						// Proceed
						try {
							for (int index = 0; index < parser.getAttributeCount(); index++) {
								if ("code".equalsIgnoreCase(parser.getAttributeName(index))) {
									if (!"104".equalsIgnoreCase(parser.getAttributeValue(index))) {
										return true;
									}
								}
							}
							eventType = parser.next();
						}
						catch (final IOException e) {
							e.printStackTrace();
						}
					}
				}

				// Proceed
				try {
					eventType = parser.next();
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		catch (final XmlPullParserException e) {
			e.printStackTrace();
		}
		return result;
	}

}
