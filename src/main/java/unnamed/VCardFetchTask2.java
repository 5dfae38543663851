/*
 * Fetches and stores vCards for a list of XMPP addresses, links their phone numbers to
 * address-book contacts and reloads ContactStore, without removing anything. Update broadcasts are
 * posted only when fetchVCards returns TRUE. That happens on every path except a missing
 * application context or an empty address list.
 */
package unnamed;

import com.bribevik.sip.MainApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public final class VCardFetchTask2 extends EventAsyncTask
{
  private final ArrayList<String> jids;

  public VCardFetchTask2(String jid)
  {
    // Copied into an ArrayList because Arrays.asList is fixed-size, and fetchVCards clears and
    // refills the list.
    jids = new ArrayList<String>(Arrays.asList(new String[] { jid }));
  }

  private VCardFetchTask2(ArrayList<String> jids)
  {
    // Stores the given list itself, so the clear and refill in fetchVCards also change the
    // caller's list.
    this.jids = jids;
  }

  public final Object doInBackground(Object[] args)
  {
    return fetchVCards();
  }

  private void onFetchResult(Boolean result)
  {
    super.onPostExecute(result);
    if (result.booleanValue())
    {
      EventBroadcaster.postChatUpdates(this);
      EventBroadcaster.postAllUpdates(this);
    }
  }

  private Boolean fetchVCards()
  {
    MainApplication localAppContext = MainApplication.getInstance();
    if ((localAppContext == null) || (!ValueChecks.hasListItems(jids)))
      return Boolean.FALSE;
    ArrayList<VCard> vCardList = new ArrayList<VCard>();
    ArrayList<ContactAddress> contactAddressList = new ArrayList<ContactAddress>();
    ArrayList<String> bareJids = new ArrayList<String>();
    for (String jid : this.jids)
    {
      String jid2 = JidUtils.getBareJid(jid);
      if (AppComponent.isJid(jid2) && !AppComponent.isIgnoredJid(jid2))
        bareJids.add(jid2);
    }
    // From here jids holds only bare addresses that AppComponent.isJid accepts and isIgnoredJid
    // does not, and the raw entries are gone.
    jids.clear();
    jids.addAll(bareJids);
    Logger.logVerbose(this, "Getting VCards");
    if (ValueChecks.hasListItems(jids) && PresenceManager.getInstance() != null)
    {
      List<VCard> vCards = PresenceManager.getInstance().getVCards(jids);
      if (ValueChecks.hasListItems(vCards))
      {
        for (VCard vCard : vCards)
        {
          if(vCard == null)
            continue;
          List<String> phoneNumbers = VCardDisplayName.getPhoneNumbers(vCard);
          if(ValueChecks.hasListItems(phoneNumbers))
          {
	          for (String xmppPhoneNumber : phoneNumbers)
				{
				  ContactPhone matchedNumber = ContactStore.getInstance().findByNumber(xmppPhoneNumber);
			  
				  // One ContactAddress is added per matched phone number. The vCard is saved below
				  // even when nothing matched.
				  if (matchedNumber != null)
					  contactAddressList.add(new ContactAddress(matchedNumber.contactId, matchedNumber.phoneId, VCardDisplayName.getJid(vCard)));
				}
          }
          vCardList.add(vCard);

          Logger.logVerbose(this, "Received vCard: %s, saving it", VCardDisplayName.getJid(vCard));
        }
      }
    }
    if (ValueChecks.hasListItems(vCardList))
      RosterVCardStore.saveVCards(localAppContext, vCardList);

    if (ValueChecks.hasListItems(contactAddressList))
      JidStore.saveJids(localAppContext, contactAddressList);

    ContactRepository repo = new ContactRepository(localAppContext);
    // Reloads contacts together with the stored vCards, so lookups reflect what was just saved.
    ContactStore.getInstance().loadContacts(repo.loadContacts(), RosterVCardStore.loadVCards(localAppContext));
    
    return Boolean.TRUE;
  }

  public final void onPostExecute(Object result)
  {
    onFetchResult((Boolean)result);
  }
}
