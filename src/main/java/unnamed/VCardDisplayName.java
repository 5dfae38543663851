/*
 * Chooses a display name for a vCard by walking a configured priority list of sources: the FN
 * field, the vCard address, an email, the first phone number and the roster entry name. The list
 * is read from the xmpp_display_name_priority resource into a static field shared by every caller
 * and kept until reset. getPhoneNumbers and getJid are also used by the roster sync and vCard
 * fetch tasks.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.vtr.softphone.R;

import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public final class VCardDisplayName
{
  private static VCardDisplayName instance;
  private static ArrayList<String> displayNamePriority = new ArrayList<String>();

  private VCardDisplayName()
  {
  }

  public static VCardDisplayName getInstance()
  {
    if (instance == null)
      instance = new VCardDisplayName();
    return instance;
  }

  /**
   * Clears the cached priority list, so the next getDisplayName reloads it from resources.
   */
  public static void reset()
  {
    displayNamePriority.clear();
    instance = null;
  }

  public final String getDisplayName(Context paramContext, VCard vCard)
  {
    if ((paramContext == null) || (vCard == null))
    {
      Logger.logError(this, "Returning null for %s", getJid(vCard));
      return null;
    }

    // Reloaded only while empty. An empty resource array therefore leaves the list empty, causes a
    // reload attempt on each call, and makes every call return null.
    if (ValueChecks.isEmptyList(displayNamePriority))
    {
      String[] arrayOfString = paramContext.getResources().getStringArray(R.array.xmpp_display_name_priority);
      if (arrayOfString.length > 0)
      {
        Logger.logVerbose(this, "XMPP display_name priority: %s", Arrays.toString(arrayOfString));
        displayNamePriority = new ArrayList<String>(Arrays.asList(arrayOfString));
      }
    }

    // Each entry is compared with the five type strings in turn. The first entry whose source
    // yields text wins, an entry matching no type is skipped, and a source without text passes on
    // to the next entry. For example, with priority vcard_email then vcard_name and only FN set,
    // the email step finds nothing and FN is returned.
    for (String displayName : displayNamePriority)
    {
      if (ValueChecks.textEquals(displayName, paramContext.getString(R.string.xmpp_display_name_type_vcard_name)))
      {
    	String fieldName = vCard.getField("FN");
    	if(ValueChecks.hasText(fieldName))
    	{
    		Logger.logVerbose(this, "Returning vCard FN field for %s = %s", getJid(vCard), fieldName);
            return fieldName;
    	}
      }

      if (ValueChecks.textEquals(displayName, paramContext.getString(R.string.xmpp_display_name_type_vcard_from)))
      {
        String jid = getJid(vCard);
        if(ValueChecks.hasText(jid))
        {
        	Logger.logVerbose(this, "Returning vCard JID for %s = %s", getJid(vCard), jid);
            return jid;
        }
      }

      if (ValueChecks.textEquals(displayName, paramContext.getString(R.string.xmpp_display_name_type_vcard_email)))
      {
        String email = getEmail(vCard);
        if(ValueChecks.hasText(email))
		{
			Logger.logVerbose(this, "Returning vCard email field for %s = %s", getJid(vCard), email);
			return email;
		}
      }

      if (ValueChecks.textEquals(displayName, paramContext.getString(R.string.xmpp_display_name_type_vcard_number)))
      {
        List<String> phoneNumbers = getPhoneNumbers(vCard);
        if(ValueChecks.hasListItems(phoneNumbers))
        {
        	// Only the first number is used, which is the home voice number whenever voice numbers
        	// are shown and that field has text.
        	String phoneNumber = phoneNumbers.get(0);
			if(ValueChecks.hasText(phoneNumber))
			{
				Logger.logVerbose(this, "Returning vCard number field for %s = %s", getJid(vCard), phoneNumber);
				return phoneNumber;
			}
        }
      }
      if (!(ValueChecks.textEquals(displayName, paramContext.getString(R.string.xmpp_display_name_type_roster_name)))) 
    	  continue;

        String rosterID = getJid(vCard);
        if(ValueChecks.hasText(rosterID))
        {
			// Looks up the roster entry under the same address that getJid returns.
			RosterEntry rosterEntry = PresenceManager.getInstance().getRosterEntry(rosterID);
			if(rosterEntry != null && ValueChecks.hasText(rosterEntry.getName()))
			{
				Logger.logVerbose(this, "Returning Roster name field for %s = %s", getJid(vCard), rosterEntry.getName());
				return rosterEntry.getName();
			}
        }
    }

    Logger.logError(this, "Returning null for %s", getJid(vCard));
    return null;
  }

  /**
   * The order is home voice, work voice, home video, work video. Each number is included only when
   * its config flag is on and the normalised value has text. With both flags off the list is
   * empty, and null is returned only for a null vCard.
   */
  public static List<String> getPhoneNumbers(VCard vCard)
  {
    if (vCard == null)
      return null;
    
    ArrayList<String> phoneNumbers = new ArrayList<String>();
    AppConfig config = AppConfig.getInstance();

    if (config.isShowXmppVoiceNumber())
    {
    	String homeVoice = AppComponent.normalizeAddress(vCard.getPhoneHome("VOICE"));
    	if(ValueChecks.hasText(homeVoice))
    		phoneNumbers.add(homeVoice);
    	
    	String workVoice = AppComponent.normalizeAddress(vCard.getPhoneWork("VOICE"));
        if(ValueChecks.hasText(workVoice))
        	phoneNumbers.add(workVoice);
    }

    if (config.isShowXmppVideoNumber())
    {
    	String home = AppComponent.normalizeAddress(vCard.getPhoneHome("VIDEO"));
    	
    	if(ValueChecks.hasText(home))
    		phoneNumbers.add(home);
    	
    	String work = AppComponent.normalizeAddress(vCard.getPhoneWork("VIDEO"));
        if(ValueChecks.hasText(work))
        	phoneNumbers.add(work);
    }
    
    return phoneNumbers;
  }

  public static String getEmail(VCard vCard)
  {
    // The home email wins over the work email. The result is null when neither has text.
    if (vCard == null)
      return null;
    else if (ValueChecks.hasText(vCard.getEmailHome()))
      return vCard.getEmailHome();
    else if (ValueChecks.hasText(vCard.getEmailWork()))
      return vCard.getEmailWork();
    return null;
  }

  public static String getJid(VCard vCard)
  {
    if (vCard == null)
      return null;
    // Prefers the JABBERID field and falls back to the stanza's from address as text.
    if (ValueChecks.hasText(vCard.getJabberId()))
      return vCard.getJabberId();
    return StringUtils.maybeToString(vCard.getFrom());
  }
}
