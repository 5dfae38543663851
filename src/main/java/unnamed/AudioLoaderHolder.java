/*
 * Lazily holds one AudioLoaderHolder instance through a nested holder class; the instance is
 * created when InstanceHolder is first loaded, and manager stays null until init runs.
 */
package unnamed;

import android.content.Context;

public final class AudioLoaderHolder {
    public AudioLoader manager;

    /**
     * The byte parameter only selects this constructor for InstanceHolder and is otherwise unused.
     */
    AudioLoaderHolder(final byte b) {
        this();
    }

    private AudioLoaderHolder() {
    }

    public static final class InstanceHolder {
        public static final AudioLoaderHolder INSTANCE = new AudioLoaderHolder((byte)0);

        private InstanceHolder() {
        }
    }

    private static AudioLoaderHolder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void init(final Context context) {
        manager = new AudioLoader(context);
    }

    private AudioLoader getManager() {
        return manager;
    }

}
