/*
 * Plain data about a contact's presence; its one method reduces jid to its local part through
 * JidUtils.
 */
package unnamed;

import java.util.List;

public final class ContactProfile extends ReflectiveToString
{
    public String jid;
    public String nickname;
    public String status;
    public String reason;
    public List<String> groups;
    public long timestamp;

    private String getBareJid()
    {
        return JidUtils.getLocalPart(this.jid);
    }
}
