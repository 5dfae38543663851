package unnamed;

import net.vtr.softphone.R;

/**
 * Handy class for getting references to the resources you put in your app.
 */
public final class AppResources2 {

    /**
     * Holds constants only and is never instantiated.
     */
    private AppResources2() {}

    /** Inner class containing references to @string resource type. */
    public static final class StringResources {

        private StringResources() {}

        /**
         * Re-exposes the generated resource id under this holder; the value is whatever R assigns.
         */
        public static final int app_name = R.string.app_name;
    }

    /** Inner class containing references to @integer resource type. */
    public static final class IntegerResources {

        private IntegerResources() {}

        public static final int openH264_level_to_res_mapping = R.integer.openH264_level_to_res_mapping;

    }
}
