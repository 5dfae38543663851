/*
 * Turns the XMPP message stanza carried in a push payload into a stored chat message.
 * saveMessageInDatabase parses the XML with parseMessage, converts the resulting Smack Message
 * with ChatMessage3.fromMessage and inserts it through MessageManager. Any failure along the way,
 * including null or malformed XML, is printed and swallowed, so callers never see an error.
 */
package com.bribevik.fcm;

import android.content.Context;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.text.ParseException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.ParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.ChatMessage3;
import unnamed.Logger;
import unnamed.MessageManager;
import unnamed.ValueChecks;

class FirebaseMessagingHelper {

	static void saveMessageInDatabase(Context context, String messageXml) {
		try {
			Logger.logDebug(FirebaseMessagingHelper.class, "Saving XMPP message into database: %s",
					messageXml);
			Message message = parseMessage(messageXml);
			ChatMessage3 chatMessage = ChatMessage3.fromMessage(message);
			MessageManager.insertMessageAndNotify(context, chatMessage, true);
			Logger.logInfo(FirebaseMessagingHelper.class,
					"Saved XMPP Message from Push Notification in Database");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Message parseMessage(String messageXml) throws Exception {
		StringReader reader = new StringReader(messageXml);
		// The root element's attributes are read immediately. This relies on the parser returned
		// here already being positioned on the root start tag.
		XmlPullParser parser = PacketParserUtils.getParserFor(reader);
		// The depth of the root is recorded so the loop can stop at the root's own end tag. End
		// tags of nested children sit at greater depths and are passed over.
		final int initialDepth = parser.getDepth();
		Message message = new Message();
		message.setStanzaId(parser.getAttributeValue("", "id"));
		message.setTo(
				ParserUtils.getJidAttribute(parser, "to"));
		message.setFrom(
				ParserUtils.getJidAttribute(parser, "from"));
		String typeString = parser.getAttributeValue("", "type");
		if (typeString != null) {
			message.setType(Message.Type.fromString(typeString));
		}
		message.setLanguage(ParserUtils.getXmlLang(parser));

		outerloop: while (true) {
			int eventType = parser.next();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				String namespace = parser.getNamespace();

				switch (name) {
				case "subject":
					String xmlLang = ParserUtils.getXmlLang(parser);
					String subject = PacketParserUtils.parseElementText(parser);
					String addedSubject = message.getSubject(xmlLang);
					// Only the first subject per xml:lang is kept. With two English subjects, the
					// second is parsed but discarded; bodies below follow the same rule.
					if (addedSubject == null) {
						message.addSubject(xmlLang, subject);
					}
					break;
				case "body":
					String bodyLanguage = ParserUtils.getXmlLang(parser);
					String body = PacketParserUtils.parseElementText(parser);
					String addedBody = message.getBody(bodyLanguage);
					if (addedBody == null) {
						message.addBody(bodyLanguage, body);
					}
					break;
				case "thread":
					// Only the first non-empty thread element is kept.
					if (ValueChecks.isEmptyText(message.getThread())) {
						message.setThread(parser.nextText());
					}
					break;
				case "error":
					message.setError(PacketParserUtils.parseError(parser));
					break;
				default:
					// Any other child element is attached to the message as an extension, keyed by
					// its name and namespace.
					PacketParserUtils.addExtensionElement(message, parser, name, namespace);
					break;

				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getDepth() == initialDepth) {
					break outerloop;
				}
				break;
			}
		}

		return message;
	}
}
