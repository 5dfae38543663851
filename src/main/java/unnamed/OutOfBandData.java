/*
 * Models the jabber:x:oob extension element, whose fields are a URL, description, MIME type,
 * location, vCard and file-share value, and converts it in both directions. toXML writes an x
 * element in that namespace with one child for each field that passes ValueChecks.hasText. The
 * nested OobProvider reads the same six child names back from a pull parser and fills a new
 * instance through the private setters. A round trip therefore keeps each field whose text passes
 * the check, and every other field comes back null.
 */
package unnamed;

import java.io.IOException;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class OutOfBandData implements ExtensionElement {

    public static final String NAMESPACE = "jabber:x:oob";
    public static final String ELEMENT_NAME = "x";

    /**
     * These fields are public and mutable, and toXML reads them at call time, so any change made
     * after construction shows up in the next serialization.
     */
    public String description;
    public String url;
    public String mimeType;
    public String location;
    public String vcard;
    public String fileShare;

    public OutOfBandData() {
    }

    private String getDescription() {
        return description;
    }

    private void setDescription(String description) {
        this.description = description;
    }

    private String getUrl() {
        return url;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    private String getMimeType() {
        return mimeType;
    }

    private void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    private String getLocation() {
        return location;
    }

    private void setLocation(String location) {
        this.location = location;
    }

    private String getVcard() {
        return vcard;
    }

    private void setVcard(String vcard) {
        this.vcard = vcard;
    }

    private String getFileShare() {
        return fileShare;
    }

    private void setFileShare(String fileShare) {
        this.fileShare = fileShare;
    }

    /**
     * Builds the same markup as toXML: an x wrapper in the jabber:x:oob namespace with optional
     * children in a fixed order.
     */
    private XmlStringBuilder buildXml(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(enclosingNamespace);
        xml.halfOpenElement(ELEMENT_NAME)
                .xmlnsAttribute(NAMESPACE)
                .rightAngleBracket();
        // @formatter:off
        if (ValueChecks.hasText(url))           xml.element("url", url);
        if (ValueChecks.hasText(description))   xml.element("desc", description);
        if (ValueChecks.hasText(mimeType))      xml.element("mime", mimeType);
        if (ValueChecks.hasText(location))      xml.element("location", location);
        if (ValueChecks.hasText(vcard))         xml.element("vcard", vcard);
        if (ValueChecks.hasText(fileShare))     xml.element("ngcp-fileshare", fileShare);
        // @formatter:on
        xml.closeElement(ELEMENT_NAME);

        return xml;
    }

    /**
     * Children always come out in the order url, desc, mime, location, vcard, ngcp-fileshare,
     * whichever of them are set. A field that fails hasText is left out, so with only url set the
     * result is an x element in the jabber:x:oob namespace holding just a url child.
     */
    @Override
    public final CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(enclosingNamespace);
        xml.halfOpenElement(ELEMENT_NAME)
                .xmlnsAttribute(NAMESPACE)
                .rightAngleBracket();
        // @formatter:off
        if (ValueChecks.hasText(url))           xml.element("url", url);
        if (ValueChecks.hasText(description))   xml.element("desc", description);
        if (ValueChecks.hasText(mimeType))      xml.element("mime", mimeType);
        if (ValueChecks.hasText(location))      xml.element("location", location);
        if (ValueChecks.hasText(vcard))         xml.element("vcard", vcard);
        if (ValueChecks.hasText(fileShare))     xml.element("ngcp-fileshare", fileShare);
        // @formatter:on
        xml.closeElement(ELEMENT_NAME);
        return xml;
    }

    @Override
    public final String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public final String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Out of band data provider.
     */
    public final static class OobProvider extends ExtensionElementProvider<OutOfBandData> {

        /**
         * Expects the parser to start inside the element whose depth is initialDepth. It consumes
         * events until that element's END_TAG at the same depth and leaves the parser there, so
         * END_TAGs of deeper children do not stop the loop.
         */
        @Override
        public final OutOfBandData parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            String url = null;
            String desc = null;
            String mime = null;
            String location = null;
            String vcard = null;
            String fileshare = null;

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_TAG || parser.getDepth() != initialDepth) {
                // Each known child is read with nextText, which moves the parser to that child's
                // END_TAG. getName then still returns the same name, so none of the other checks
                // match. A repeated child overwrites the earlier value, and parser.next() steps
                // over unknown children.
                if (eventType == XmlPullParser.START_TAG) {
                    if (ValueChecks.textEquals(parser.getName(), "url")) {
                        url = parser.nextText();
                    }
                    if (ValueChecks.textEquals(parser.getName(), "desc")) {
                        desc = parser.nextText();
                    }
                    if (ValueChecks.textEquals(parser.getName(), "mime")) {
                        mime = parser.nextText();
                    }
                    if (ValueChecks.textEquals(parser.getName(), "location")) {
                        location = parser.nextText();
                    }
                    if (ValueChecks.textEquals(parser.getName(), "vcard")) {
                        vcard = parser.nextText();
                    }
                    if (ValueChecks.textEquals(parser.getName(), "ngcp-fileshare")) {
                        fileshare = parser.nextText();
                    }
                }

                eventType = parser.next();
            }

            // Only values that pass hasText are stored, so a child whose text fails the check
            // leaves its field null, just like a missing child.
            OutOfBandData result = new OutOfBandData();

            if (ValueChecks.hasText(url)) result.setUrl(url);
            if (ValueChecks.hasText(desc)) result.setDescription(desc);
            if (ValueChecks.hasText(mime)) result.setMimeType(mime);
            if (ValueChecks.hasText(location)) result.setLocation(location);
            if (ValueChecks.hasText(vcard)) result.setVcard(vcard);
            if (ValueChecks.hasText(fileshare)) result.setFileShare(fileshare);

            return result;
        }

    }
}
