/*
 * Splits XMPP addresses of the form local@domain/resource into their parts with plain
 * String.split, builds ContentValues rows keyed by jid and resource, adds the configured XMPP
 * server to bare user names, and picks a ContactAddress from a list. Every helper is static and
 * keeps no state. Input without text yields null, except in buildJidValues, which stores empty
 * strings instead.
 */
package unnamed;

import android.content.ContentValues;

import java.util.ArrayList;

import net.vtr.softphone.R;

public final class JidUtils
{
  public static final String JID_KEY = "jid";
  public static final String RESOURCE_KEY = "resource";


  private static String getNodePart(String jid)
  {
    if (ValueChecks.hasText(jid))
    {
      if(jid.contains("@"))
      {
    	  String[] parts = jid.split("@");
    	  if ((ValueChecks.hasArrayItems(parts)) && (ValueChecks.hasText(parts[0])))
    		  return parts[0];
      }
      return jid;
    }
    return null;
  }

  public static String getBareJid(String jid)
  {
    if (ValueChecks.hasText(jid))
    {
      // Keeps everything before the first slash, so "u@h/r" gives "u@h" and "u@h/r/x" also gives
      // "u@h". A leading slash leaves parts[0] empty, so the whole input is returned.
      if(jid.contains("/"))
      {
    	  String[] parts = jid.split("/");
    	  if ((ValueChecks.hasArrayItems(parts)) && (ValueChecks.hasText(parts[0])))
    	    return parts[0];
      }
      return jid;
    }
    
    return null;
  }

  public static String getLocalPart(String jid)
  {
    if (ValueChecks.hasText(jid))
    {
      if(jid.contains("@"))
      {
    	  String[] parts = jid.split("@");
    	  if ((ValueChecks.hasArrayItems(parts)) && (ValueChecks.hasText(parts[0])))
    		  return parts[0];
      }
      return jid;
    }
    
    return null;
  }

  private static String getResource(String jid)
  {
    if (ValueChecks.hasText(jid))
    {
      if(jid.contains("/"))
      {
    	  String[] parts = jid.split("/");
    	  if ((ValueChecks.hasArrayItems(parts)) && (parts.length > 1) && (ValueChecks.hasText(parts[1])))
    		  return parts[1];
      }
      // Without a slash, or with an empty resource, the whole input comes back rather than null.
      return jid;
    }
    
    return null;
  }

  public static String getDomain(String jid)
  {
    if ((ValueChecks.hasText(jid)) && (jid.contains("@")))
    {
      String[] parts = jid.split("@");
      // Only the at sign is split on, so "u@h/r" gives "h/r". Input without an at sign gives null.
      if ((ValueChecks.hasArrayItems(parts)) && (parts.length > 1) && (ValueChecks.hasText(parts[1])))
        return parts[1];
    }
    return null;
  }

  public static ContentValues buildJidValues(String jid)
  {
    ContentValues cValues = new ContentValues();

    if (ValueChecks.hasText(jid))
    {
        if(jid.contains("/"))
        {
			// String.split drops trailing empty strings, so "u@h/" gives one part and takes the
			// branch below with an empty resource, while "u@h/r" stores "u@h" and "r".
			String[] parts = jid.split("/");
			if (ValueChecks.hasArrayItems(parts))
			{
				if ((parts.length == 1) && (ValueChecks.hasText(parts[0])))
				{
					cValues.put("jid", parts[0]);
					cValues.put("resource", "");
					return cValues;
				}

				// A leading slash leaves parts[0] empty, so control falls through and the whole
				// input is stored as jid.
				if(ValueChecks.hasText(parts[0]) && ValueChecks.hasText(parts[1]))
				{
					cValues.put("jid", parts[0]);
					cValues.put("resource", parts[1]);
					return cValues;
				}
			}
        }

        cValues.put("jid", jid);
        cValues.put("resource", "");
    }
    else
    {
      cValues.put("jid", "");
      cValues.put("resource", "");
    }
    return cValues;
  }

  public static String toFullJid(String jid)
  {
    // Input that AppComponent.isJid rejects, such as "alice", becomes "alice@" plus the
    // xmpp_server string. Anything else only loses its resource.
    if ((ValueChecks.hasText(jid)) && (!AppComponent.isJid(jid)))
      return jid + "@" + AppConfig.getInstance().getStringById(R.string.xmpp_server);

    return getBareJid(jid);
  }

  public static ContactAddress findContact(ArrayList<ContactAddress> jidList, String toJid)
  {
    if (ValueChecks.hasListItems(jidList))
    {
      for (ContactAddress aList : jidList)
      {
        // Returns the first entry whose resource field equals toJid. When none matches, the first
        // list entry is returned as the fallback.
        if (!ValueChecks.textEquals(aList.resource, toJid))
            continue;
        return aList;
      }
      if (jidList.size() > 0)
        return jidList.get(0);
    }
    return null;
  }
}
