/*
 * Brings stored contact addresses and roster vCards in line with the XMPP roster. The constructor
 * snapshots the roster entry addresses into jids. syncRoster then removes stored addresses and
 * vCards whose keys are absent from that snapshot, fetches vCards for the user's own bare address
 * plus the bare roster addresses, links vCard phone numbers to address-book contacts, writes the
 * changes and reloads ContactStore. onSyncResult clears the roster-sync-running flag, posts update
 * broadcasts on success and always posts an XmppResultRosterSyncEvent.
 */
package unnamed;

import com.bribevik.sip.MainApplication;
import com.bribevik.xmpp.events.XmppResultRosterSyncEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public final class RosterSyncTask extends EventAsyncTask
{
  /**
   * Holds the raw roster addresses until syncRoster replaces them with the own bare address
   * followed by the filtered bare addresses. The cleanup loops read the raw form, so they must run
   * before that swap.
   */
  private final ArrayList<String> jids;
  private final PresenceManager roster;

  public RosterSyncTask()
  {
	  jids = new ArrayList<String>();
	  roster = PresenceManager.getInstance();
	  
	  // Entries are read only when connected and the roster holds at least one entry. Otherwise
	  // jids stays empty and syncRoster returns FALSE without touching storage.
	  if(roster != null  && roster.isConnected() && (roster.isConnected() ? roster.xmppRoster.getEntryCount() : 0) > 0)
	  {
		  Collection<RosterEntry> entries = roster.isConnected() ? roster.xmppRoster.getEntries() : null;
		  
		  for(RosterEntry entry : entries)
		  {
			  jids.add(entry.getJid().toString());
		  }
	  }
  }

  public final Object doInBackground(Object[] args)
  {
    return syncRoster();
  }

  private void onSyncResult(Boolean paramBoolean)
  {
    super.onPostExecute(paramBoolean);
    
    // Cleared on both outcomes, before any broadcast or event is posted.
    XmppConnectionState.getInstance().setRosterSyncRunning(false);
    
    if (paramBoolean.booleanValue())
    {
      EventBroadcaster.postChatUpdates(this);
      EventBroadcaster.postAllUpdates(this);
    }
    EventBus.getDefault().post(new XmppResultRosterSyncEvent(paramBoolean.booleanValue()).from(this));
  }

  private Boolean syncRoster()
  {
    MainApplication localAppContext = MainApplication.getInstance();
    // FALSE is returned only here. Every path past this check ends with TRUE, even when no vCard
    // arrives.
    if ((localAppContext == null) || (!ValueChecks.hasListItems(jids)))
      return Boolean.FALSE;
    ArrayList<VCard> vCardList = new ArrayList<VCard>();
    ArrayList<ContactAddress> contactAddressList = new ArrayList<ContactAddress>();
    ArrayList<ContactProfile> rosterVCards2Delete = new ArrayList<ContactProfile>();
    ArrayList<String> jidsToDelete = new ArrayList<String>();
    HashMap<String , ContactProfile> vCardHashMap = RosterVCardStore.loadVCardMap(localAppContext);
    HashMap<String, ContactAddress> jidMap = JidStore.getJidMap(localAppContext);
    ArrayList<String> jidList = new ArrayList<String>();

    //get jids from roster list
    for (String jid : jids)
    {
      String jid2 = JidUtils.getBareJid(jid);
      if (AppComponent.isJid(jid2) && !AppComponent.isIgnoredJid(jid2))
        jidList.add(jid2);
    }

    //cleanup jids which are not found in roster
    for (String jid : jidMap.keySet())
    {
      // Keys are compared with the raw roster strings, so a stored key survives only if it matches
      // a roster entry exactly. The own bare address is never removed. The cleanup-disabled
      // setting spares addresses only, because the vCard loop below does not check it.
      if (ValueChecks.hasText(jid) && !jids.contains(jid) && !ValueChecks.textEquals(jid, AppConfig.getInstance().getXmppBareJid()))
      {
        AccountManager2.getInstance();
        // jids with this prefix are kept even when missing from the roster
        if(AccountManager2.isRosterCleanupDisabled() || jid.startsWith("4365012345"))
					continue;
        jidsToDelete.add(jid);
        Logger.logVerbose(this, "Jid is missing in roster, removing: %s", jid);
      }
    }
    
    //cleanup VCards which are not found in roster
    for (Map.Entry<String, ContactProfile> vCardEntry : vCardHashMap.entrySet())
    {
      if (ValueChecks.hasText(vCardEntry.getKey()) && !jids.contains(vCardEntry.getKey()) && !ValueChecks.textEquals(vCardEntry.getKey(), AppConfig.getInstance().getXmppBareJid()))
      {
        rosterVCards2Delete.add(vCardEntry.getValue());
        Logger.logVerbose(this, "VCard is missing in roster, removing: %s", vCardEntry.getKey());
      }
    }
    
	// Rebuilt only after both cleanup loops, which still need the raw strings. The own address is
	// put first so its vCard is fetched too.
	jids.clear();
	jids.add(AppConfig.getInstance().getXmppBareJid());
	jids.addAll(jidList);
    
    Logger.logVerbose(this, "Getting VCards");
    if (ValueChecks.hasListItems(jids) && roster != null)
    {
      List<VCard> vCards = roster.getVCards(jids);
      if (ValueChecks.hasListItems(vCards))
      {
        for (VCard vCard : vCards)
        {
          if(vCard == null)
            continue;
		  List<String> phoneNumbers = VCardDisplayName.getPhoneNumbers(vCard);
          if (ValueChecks.hasListItems(phoneNumbers))
          {
	          for (String xmppPhoneNumber : phoneNumbers)
				{
				  // Each vCard phone number found in ContactStore adds one ContactAddress, so two
				  // matching numbers give two entries for the same address.
				  ContactPhone matchedNumber = ContactStore.getInstance().findByNumber(xmppPhoneNumber);
			  
				  if (matchedNumber != null)
				  {
					  Logger.logVerbose(this, "Matched vCard %s to Contact %s", VCardDisplayName.getJid(vCard), matchedNumber.getDisplayLabel());
					  contactAddressList.add(new ContactAddress(matchedNumber.contactId, matchedNumber.phoneId, VCardDisplayName.getJid(vCard)));
				  }
				}
          }
          // The vCard is kept whether or not any of its numbers matched.
          vCardList.add(vCard);
          Logger.logVerbose(this, "Received vCard: %s, saving it", VCardDisplayName.getJid(vCard));
        }
      }
    }
    
    // Removals run before saves. An address removed above and matched again ends up stored, for
    // example a stored "u@h" while the roster holds "u@h/r".
    if (ValueChecks.hasListItems(jidsToDelete))
      JidStore.removeJids(localAppContext, jidsToDelete);

    if (ValueChecks.hasListItems(rosterVCards2Delete))
      RosterVCardStore.deleteVCards(localAppContext, rosterVCards2Delete);

    if (ValueChecks.hasListItems(contactAddressList))
      JidStore.saveJids(localAppContext, contactAddressList);
    
    if (ValueChecks.hasListItems(vCardList))
      RosterVCardStore.saveVCards(localAppContext, vCardList);

    ContactRepository repo = new ContactRepository(localAppContext);
    // Rebuilds the in-memory contacts from the repository and the stored vCards, so later lookups
    // see this sync's changes.
    ContactStore.getInstance().loadContacts(repo.loadContacts(), RosterVCardStore.loadVCards(localAppContext));
    
    return Boolean.TRUE;
  }

  public final void onPostExecute(Object paramBoolean)
  {
    onSyncResult((Boolean)paramBoolean);
  }
}
