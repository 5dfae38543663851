/*
 * Runs XMPP service discovery and records the results in AppConfig and ContactFilter2.
 * runDiscovery passes each disco item, and then the configured xmpp_server, through processServer.
 * processServer reads the server's features, remembers search and MUC hosts, and stores the
 * feature list under one of three roles. runDiscovery then adds the "domain" values from the
 * reported data as local domains, falling back to the configured server domain. A start status
 * event is posted on construction and an end event after the result.
 */
package unnamed;

import com.bribevik.xmpp.events.XmppStatusEvent;

import net.vtr.softphone.R;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.search.ReportedData;

/**
 * Async Task to discover xmpp server, search and muc service.
 */
final public class DiscoverServicesTask extends EventAsyncTask<Void, Void, Boolean>
{
	/**
	 * Role codes for processServer; NONE means the server's feature list is not stored.
	 */
	private final int NONE = -1;
	private final int SERVER = 0;
	private final int SEARCH = 1;
	private final int MUC = 2;

	@Override
	protected final Boolean doInBackground(Void... params)
	{
		return runDiscovery();
	}

	@Override
	public final void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		EventBus.getDefault().post(new XmppStatusEvent(XmppStatusEvent.Status.DISCOVER_SERVICES_END).from(this));
	}

	public DiscoverServicesTask()
	{
		// The start event is posted when the task is constructed, not when it begins executing.
		EventBus.getDefault().post(new XmppStatusEvent(XmppStatusEvent.Status.DISCOVER_SERVICES_START).from(this));
	}

	/**
	 * Discover xmpp domain, server, search and muc services.
	 *
	 * @return True if successful.
	 */
	private Boolean runDiscovery()
	{
		try
		{
			if (PresenceManager.getInstance() != null)
			{
				PresenceManager presence = PresenceManager.getInstance();
				DiscoverItems items = presence.getDiscoverItems();

				if (items != null)
				{
					for (DiscoverItems.Item item : items.getItems())
					{
						String host = StringUtils.maybeToString(item.getEntityID());
						processServer(presence, host);
					}
				}

				String defaultXmppServer = AppConfig.getInstance().getStringById(R.string.xmpp_server);
				// The configured server is processed even when there are no disco items; if it is
				// also among the items, it is queried a second time.
				processServer(presence, defaultXmppServer);

				ReportedData data = presence.getReportedData();
				if (data != null && data.getColumns() != null)
				{
					for (ReportedData.Row row : data.getRows())
					{
						// The values in each row's "domain" column are turned into strings and
						// added as one batch per row; a row without values adds nothing.
						java.util.List<CharSequence> values = row.getValues("domain");

						if (ValueChecks.hasListItems(values))
						{
							java.util.List<String> domainList = new java.util.ArrayList<String>();

							for (CharSequence value : values)
							{
								domainList.add(String.valueOf(value));
							}
							ContactFilter2.getInstance();
							ContactFilter2.addLocalDomains(domainList);
						}
					}
				}

				// Auto add xmpp server domain if no domain list provided.
				if (ContactFilter2.getInstance().getLocalDomainCount() == 0)
				{
					// Runs only when the filter holds no local domain at this point, so the
					// configured server domain becomes the only local domain.
					ContactFilter2.getInstance();
					ContactFilter2.addLocalDomain(AppConfig.getInstance().getStringById(R.string.xmpp_server));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The result is true on every path, including after a caught exception.
		return true;
	}

	/**
	 * Process the disco and search fields to get the required items from a domain and set in the App Config.
	 *
	 * @param presence - Service discovery API.
	 * @param server   - Server to process.
	 */
	private void processServer(PresenceManager presence, String server)
	{
		DiscoverInfo info = presence.getDiscoverInfo(server);

		if (info != null)
		{
			String varString = "";
			int type = NONE;

			for (DiscoverInfo.Feature feature : info.getFeatures())
			{
				if (ValueChecks.hasText(feature.getVar()))
				{
					if (ValueChecks.hasText(varString))
					{
						varString += "\n" + feature.getVar();
					}
					else
					{
						varString = feature.getVar();
					}
				}

				if (ValueChecks.textEquals(feature.getVar(), "jabber:iq:search"))
				{
					Logger.logDebug(this, "Found XMPP SEARCH feature on server: %s", server);
					AppConfig.getInstance().setXmppSearchServer(server);
					type = SEARCH;
				}

				if (ValueChecks.textEquals(feature.getVar(), "http://jabber.org/protocol/muc"))
				{
					Logger.logDebug(this, "Found XMPP MUC feature on server: %s", server);
					AppConfig.getInstance().setXmppMucServer(server);
					type = MUC;
				}
			}

			String xmppServer = AppConfig.getInstance().getStringById(R.string.xmpp_server);

			// The configured server always takes the SERVER role, overriding SEARCH or MUC, but
			// any search or MUC host setting made above still stands.
			if (ValueChecks.textEquals(server, xmppServer))
			{
				type = SERVER;
			}

			// A server with no recognised role, or with no non-empty feature names, stores no
			// feature list.
			if (type != NONE && ValueChecks.hasText(varString))
			{
				switch (type)
				{
					case SERVER:
						AppConfig.getInstance().setXmppServerFeatures(varString);
						break;

					case SEARCH:
						AppConfig.getInstance().setXmppSearchServerFeatures(varString);
						break;

					case MUC:
						AppConfig.getInstance().setXmppMucServerFeatures(varString);
						break;
				}
			}
		}
	}
}
