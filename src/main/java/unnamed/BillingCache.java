/*
 * Keeps in-memory lists of billing products and in-app purchases for the whole process, plus a
 * lazily created singleton. The lists are static, so callers can reach them without calling
 * getInstance.
 */
package unnamed;

import java.util.ArrayList;

public class BillingCache
{
    private static BillingCache instance;
    private static final ArrayList<BillingProduct> rooms = new ArrayList<>();
    private static final ArrayList<InAppPurchase> purchases = new ArrayList<>();

    private BillingCache()
    {
    }

    public static BillingCache getInstance()
    {
        // Double-checked locking: the outer test skips the lock once an instance exists. The inner
        // test stops two threads that both passed the outer one from each creating an instance.
        if (instance == null) {
            synchronized (BillingCache.class) {
                if (instance == null) {
                    instance = new BillingCache();
                }
            }
        }

        return instance;
    }

    public static void reset()
    {
        // Only the product list is cleared here; purchases stay until setPurchases replaces them.
        rooms.clear();

        instance = null;
    }

    public static void setRooms(ArrayList<BillingProduct> rooms)
    {
        // A list that hasListItems rejects leaves the cached products unchanged, so this method
        // cannot empty the cache.
        if (ValueChecks.hasListItems(rooms)) {
            BillingCache.rooms.clear();
            BillingCache.rooms.addAll(rooms);
        }
    }

    public static ArrayList<BillingProduct> getRooms()
    {
        // Returns the live list, so any change the caller makes alters the cache itself.
        return rooms;
    }

    public static void setPurchases(ArrayList<InAppPurchase> purchases)
    {
        if (ValueChecks.hasListItems(purchases)) {
            BillingCache.purchases.clear();
            BillingCache.purchases.addAll(purchases);
        }
    }

    public static ArrayList<InAppPurchase> getPurchases()
    {
        return purchases;
    }
}
