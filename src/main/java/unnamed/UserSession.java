/*
 * Lazily created singleton holding a name and an alias in public fields. getInstance builds it
 * once under a class lock, and reset drops the shared instance and clears the fields of the object
 * it runs on.
 */
package unnamed;

public class UserSession
{
    public static UserSession instance;
    public        String      name;
    public        String      alias;
    
    private UserSession()
    {
    }
    
    public static UserSession getInstance()
    {
        if (instance == null)
        {
            synchronized (UserSession.class)
            {
                if (instance == null)
                {
                    instance = new UserSession();
                }
            }
        }
        return instance;
    }
    
    private void reset()
    {
        // The object reset runs on keeps no values and is no longer what getInstance returns.
        instance = null;
        name = null;
        alias = null;
    }
    
    private void setName(String name)
    {
        this.name = name;
    }
    
    private String getName()
    {
        return name;
    }
    
    private void setAlias(String alias)
    {
        this.alias = alias;
    }
    
    private String getAlias()
    {
        return alias;
    }
}
