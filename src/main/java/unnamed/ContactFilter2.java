package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Static lists of the local and the external XMPP domains. Both lists are created only by the constructor, so the
 * static methods throw until getInstance() has run at least once.
 */
public class ContactFilter2
{
    private static ContactFilter2    instance;
    private static ArrayList<String> localDomains;
    private static ArrayList<String> externalDomains;
    
    private ContactFilter2()
    {
        localDomains = new ArrayList<String>();
        externalDomains = new ArrayList<String>();
    }
    
    public static ContactFilter2 getInstance()
    {
        if (instance == null)
        {
            synchronized (ContactFilter2.class)
            {
                if (instance == null)
                {
                    instance = new ContactFilter2();
                }
            }
        }
        return instance;
    }
    
    /**
     * Clears the lists in place and keeps the list objects. References handed out by the getters
     * therefore see them become empty.
     */
    public static void reset()
    {
        instance = null;
        localDomains.clear();
        externalDomains.clear();
    }
    
    /**
     * Duplicates are kept. A null or empty list adds nothing.
     */
    public static void addLocalDomains(List<String> domainList)
    {
        if (ValueChecks.hasListItems(domainList))
        {
            localDomains.addAll(domainList);
        }
    }
    
    public static void addLocalDomain(String domain)
    {
        if (ValueChecks.hasText(domain))
        {
            localDomains.add(domain);
        }
    }
    
    public static int getLocalDomainCount()
    {
        return localDomains.size();
    }
    
    /**
     * Exact, case-sensitive match. Null or empty input is never allowed.
     */
    public static boolean isLocalDomain(String destination)
    {
        return ValueChecks.hasText(destination) && localDomains.contains(destination);
    }
    
    /**
     * Checks the domain of the jid against the local domain list, not the whole jid.
     */
    public static boolean hasLocalDomain(ContactAddress address)
    {
        return address != null &&
                ValueChecks.hasText(address.jid) &&
                isLocalDomain(JidUtils.getDomain(address.jid));
    }
    
    /**
     * Returns the live list itself, so changes made by the caller alter the filter.
     */
    public static List<String> getLocalDomains()
    {
        return localDomains;
    }
    
    private static void addExternalDomains(List<String> domainList)
    {
        if (ValueChecks.hasListItems(domainList))
        {
            externalDomains.addAll(domainList);
        }
    }
    
    public static void addExternalDomain(String domain)
    {
        if (ValueChecks.hasText(domain))
        {
            externalDomains.add(domain);
        }
    }
    
    private static int getExternalDomainCount()
    {
        return externalDomains.size();
    }
    
    public static boolean isExternalDomain(String domain)
    {
        return ValueChecks.hasText(domain) && externalDomains.contains(domain);
    }
    
    /**
     * Checks against the local domain list, not the external one, exactly as hasLocalDomain does.
     */
    private static boolean hasExternalDomain(ContactAddress address)
    {
        return address != null &&
                ValueChecks.hasText(address.jid) &&
                isLocalDomain(JidUtils.getDomain(address.jid));
    }
    
    public static List<String> getExternalDomains()
    {
        return externalDomains;
    }
    
}
