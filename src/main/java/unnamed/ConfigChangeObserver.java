package unnamed;

import android.database.ContentObserver;

final class ConfigChangeObserver extends ContentObserver {
    ConfigChangeObserver() {
        super(null);
    }

    @Override
    public final void onChange(boolean selfChange) {
        GservicesStore.changed.set(true);
    }
}
