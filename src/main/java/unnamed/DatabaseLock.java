/*
 * Provides one lock object, created lazily when InstanceHolder is first used. The private
 * constructor and the clone that always throws stop any second instance from being made.
 */
package unnamed;

public final class DatabaseLock {
    private DatabaseLock() {
    
    }
    
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    @SuppressWarnings( "unused" )
    private static DatabaseLock getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    public static final class InstanceHolder {
        public static final DatabaseLock INSTANCE;
        
        static {
            INSTANCE = new DatabaseLock();
        }
        
        private InstanceHolder() {
        }
    }
    
}
