package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Static allow-lists of numbers and names. Both lists are created only by the constructor, so the
 * static methods throw until getInstance() has run at least once.
 */
public class ContactFilter2
{
    private static ContactFilter2    instance;
    private static ArrayList<String> allowedNumbers;
    private static ArrayList<String> allowedNames;
    
    private ContactFilter2()
    {
        allowedNumbers = new ArrayList<String>();
        allowedNames = new ArrayList<String>();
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
        allowedNumbers.clear();
        allowedNames.clear();
    }
    
    /**
     * Duplicates are kept. A null or empty list adds nothing.
     */
    public static void addAllowedNumbers(List<String> numberList)
    {
        if (ValueChecks.hasListItems(numberList))
        {
            allowedNumbers.addAll(numberList);
        }
    }
    
    public static void addAllowedNumber(String number)
    {
        if (ValueChecks.hasText(number))
        {
            allowedNumbers.add(number);
        }
    }
    
    public static int getAllowedNumberCount()
    {
        return allowedNumbers.size();
    }
    
    /**
     * Exact, case-sensitive match. Null or empty input is never allowed.
     */
    public static boolean isAllowedNumber(String destination)
    {
        return ValueChecks.hasText(destination) && allowedNumbers.contains(destination);
    }
    
    /**
     * Checks the domain of the jid against the number list, not the whole jid.
     */
    public static boolean isAllowedAddress(ContactAddress address)
    {
        return address != null &&
                ValueChecks.hasText(address.jid) &&
                isAllowedNumber(JidUtils.getDomain(address.jid));
    }
    
    /**
     * Returns the live list itself, so changes made by the caller alter the filter.
     */
    public static List<String> getAllowedNumbers()
    {
        return allowedNumbers;
    }
    
    private static void addAllowedNames(List<String> nameList)
    {
        if (ValueChecks.hasListItems(nameList))
        {
            allowedNames.addAll(nameList);
        }
    }
    
    public static void addAllowedName(String name)
    {
        if (ValueChecks.hasText(name))
        {
            allowedNames.add(name);
        }
    }
    
    private static int getAllowedNameCount()
    {
        return allowedNames.size();
    }
    
    public static boolean isAllowedName(String name)
    {
        return ValueChecks.hasText(name) && allowedNames.contains(name);
    }
    
    /**
     * Checks against the number list, not the name list, exactly as isAllowedAddress does.
     */
    private static boolean isNameAllowedAddress(ContactAddress address)
    {
        return address != null &&
                ValueChecks.hasText(address.jid) &&
                isAllowedNumber(JidUtils.getDomain(address.jid));
    }
    
    public static List<String> getAllowedNames()
    {
        return allowedNames;
    }
    
}
