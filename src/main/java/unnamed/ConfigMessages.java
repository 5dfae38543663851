/*
 * Defines three protobuf-lite message types: a string key/value pair, a named settings entry, and
 * a snapshot holding lists of pairs, settings and service entries along with a label, a timestamp
 * and an active flag. Each type keeps a registered default instance and answers the runtime's
 * dynamic calls through a(int), which maps its argument through ConfigMessagesSwitchMap to create
 * instances or builders, build schema info, or return a lazily built parser. Optional-field
 * presence is tracked in bit masks. Builders change a private instance, and copy it first if
 * build() has already handed it out, so built messages stay unchanged.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class ConfigMessages {
    public static final class StringPairMessage
            extends GeneratedMessageLite<StringPairMessage, StringPairMessage.StringPairBuilder>
            implements MessageLiteOrBuilder {
        /**
         * Created and registered with GeneratedMessageLite in the static block so the runtime can
         * find it by class; builders and the parser both start from it.
         */
        private static final StringPairMessage defaultInstance;
        /**
         * Built on first request in a(int) case 5; volatile so the double-checked lock publishes a
         * fully constructed parser to other threads.
         */
        private static volatile Parser<StringPairMessage> parser;
        private int bitField;
        public String key = "";
        public String value = "";

        static {
            defaultInstance = new StringPairMessage();
            GeneratedMessageLite.registerDefaultInstance(
                    StringPairMessage.class,
                    defaultInstance);
        }

        private StringPairMessage() {
        }

        private String getKey() {
            return this.key;
        }

        private String getValue() {
            return this.value;
        }

        @Override
        protected final Object a(int i) {
            // The argument is read at index i - 1 of the case table, so it must be one more than a
            // MethodToInvoke ordinal; an ordinal the table left at 0 matches no case and throws
            // UnsupportedOperationException.
            switch (ConfigMessagesSwitchMap.cases[i - 1]) {
                case 1: // new mutable instance
                    return new StringPairMessage();
                case 2: // new builder
                    return new StringPairBuilder();
                case 3: // build message info
                    Object[] objArr = new Object[]{"", "", ""};
                    // newMessageInfo builds this message's schema from the default instance and
                    // the object array; the runtime uses that schema to parse and serialize.
                    return newMessageInfo(defaultInstance, "", objArr);
                case 4: // default instance
                    return defaultInstance;
                case 5: // parser
                    Parser messageParser = parser;
                    // Double-checked locking: the unlocked read skips the lock once a parser
                    // exists, and the second read inside the lock stops two racing threads from
                    // each installing one.
                    if (messageParser == null) {
                        synchronized (StringPairMessage.class) {
                            messageParser = parser;
                            if (messageParser == null) {
                                messageParser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
                                parser = messageParser;
                            }
                        }
                    }
                    return messageParser;
                case 6: // get memoized is-initialized
                    // Always answers 1, meaning initialized, so no per-field check is ever run.
                    return (byte) 1;
                case 7: // set memoized is-initialized
                    // Nothing needs storing, because case 6 never reads a memo.
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        /**
         * Starts from the default instance and adds no accessors of its own.
         */
        public final static class StringPairBuilder
                extends GeneratedMessageLite.Builder<StringPairMessage, StringPairBuilder>
                implements MessageLiteOrBuilder {
            private StringPairBuilder() {
                super(defaultInstance);
            }
        }
    }

    public static final class ConfigSnapshot
            extends GeneratedMessageLite<ConfigSnapshot, ConfigSnapshot.ConfigSnapshotBuilder>
            implements MessageLiteOrBuilder {
        private static final ConfigSnapshot defaultInstance;
        private static volatile Parser<ConfigSnapshot> parser;
        /**
         * Presence mask: bit 1 is read by isSet and bit 2 by hasLabel.
         */
        public int bitField;
        public String label = "";
        /**
         * Starts as the shared empty ProtobufList; any in-place change must first swap in a
         * mutable copy, as setSettings does.
         */
        public ProtobufList<StringPairMessage> pairs = ProtobufArrayList.emptyList();
        ProtobufList<NamedSettings> settings = ProtobufArrayList.emptyList();
        ProtobufList<ServiceMessages.ServiceEntry> services = ProtobufArrayList.emptyList();
        public long timestamp;
        private int bitField2;
        private String source = "";
        public boolean active;

        static {
            defaultInstance = new ConfigSnapshot();
            GeneratedMessageLite.registerDefaultInstance(
                    ConfigSnapshot.class,
                    defaultInstance);
        }

        private ConfigSnapshot() {
        }

        /**
         * Tests only bit 1 of bitField, a presence flag kept apart from the field values
         * themselves.
         */
        public final boolean isSet() {
            return (this.bitField & 1) != 0;
        }

        private long getTimestamp() {
            return this.timestamp;
        }

        private boolean hasLabel() {
            return (this.bitField & 2) != 0;
        }

        private String getLabel() {
            return this.label;
        }

        private List<StringPairMessage> getPairs() {
            return pairs;
        }

        private int getSettingsCount() {
            return this.settings.size();
        }

        private NamedSettings getSettings(int i) {
            return this.settings.get(i);
        }

        private void setSettings(int i, NamedSettings namedSettings) {
            // getClass() throws NullPointerException on a null entry before the list is touched.
            namedSettings.getClass();
            // The list may be the shared immutable empty list or one taken from a parsed message,
            // so it is copied before the first write. Even then, set requires i below the current
            // size: on an empty list, setSettings(0, x) throws IndexOutOfBoundsException.
            if (!this.settings.isModifiable()) {
                this.settings = GeneratedMessageLite.mutableCopy(this.settings);
            }
            this.settings.set(i, namedSettings);
        }

        private List<ServiceMessages.ServiceEntry> getServices() {
            return this.services;
        }

        private void clearServices() {
            // Swaps in the shared empty list rather than clearing in place, so no copy is needed
            // even when the current list is immutable.
            this.services = ProtobufArrayList.emptyList();
        }

        private boolean isActive() {
            return this.active;
        }

        /**
         * createBuilder runs a(int) case 2, so the result is always a ConfigSnapshotBuilder and
         * the cast holds.
         */
        public static ConfigSnapshotBuilder newBuilder() {
            return (ConfigSnapshotBuilder) defaultInstance.createBuilder();
        }

        @Override
        protected final Object a(int i) {
            Parser messageParser = null;
            switch (ConfigMessagesSwitchMap.cases[i - 1]) {
                case 3: // build message info
                    Object[] objArr = new Object[]{"", "", "", "", "", StringPairMessage.class, "", NamedSettings.class, "", ServiceMessages.ServiceEntry.class, "", ""};
                    return newMessageInfo(defaultInstance, "", objArr);
                case 4: // default instance
                    return defaultInstance;
                case 5: // parser
                    Parser messageParser2 = parser;
                    if (messageParser2 != null) {
                        return messageParser2;
                    }
                    synchronized (ConfigSnapshot.class) {
                        messageParser2 = parser;
                        if (messageParser2 == null) {
                            messageParser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
                            parser = messageParser;
                            return messageParser;
                        }
                        return messageParser2;
                    }
                case 6: // get memoized is-initialized
                    return (byte) 1;
                case 7: // set memoized is-initialized
                    return null;
                case 1: // new mutable instance
                    return new ConfigSnapshot();
                case 2: // new builder
                    return new ConfigSnapshotBuilder();
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static ConfigSnapshot getDefaultInstance() {
            return defaultInstance;
        }

        public final static class ConfigSnapshotBuilder
                extends GeneratedMessageLite.Builder<ConfigSnapshot, ConfigSnapshotBuilder>
                implements MessageLiteOrBuilder {
            private ConfigSnapshotBuilder() {
                super(defaultInstance);
            }

            public final int getSettingsCount() {
                return ((ConfigSnapshot) instance).settings.size();
            }

            public final NamedSettings getSettings(int i) {
                return ((ConfigSnapshot) instance).settings.get(i);
            }

            public final ConfigSnapshotBuilder setSettings(int i, NamedSettings.NamedSettingsBuilder namedSettingsBuilder) {
                // Copy-on-write: once build() has returned the instance, it is copied before any
                // change, so the message already built keeps its old settings.
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((ConfigSnapshot) instance).setSettings(i, (NamedSettings) ((GeneratedMessageLite) namedSettingsBuilder.build()));
                return this;
            }

            public final List<ServiceMessages.ServiceEntry> getServices() {
                // This is a read-only view, not a copy. Because clearServices swaps in a new list,
                // a view taken before that call keeps showing the old entries.
                return Collections.unmodifiableList(((ConfigSnapshot) instance).services);
            }

            public final ConfigSnapshotBuilder clearServices() {
                // Same copy-on-write step as setSettings, so an already built message keeps its
                // services.
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((ConfigSnapshot) instance).clearServices();
                return this;
            }
        }
    }

    public static final class NamedSettings
            extends GeneratedMessageLite<NamedSettings, NamedSettings.NamedSettingsBuilder>
            implements MessageLiteOrBuilder {
        private static final NamedSettings defaultInstance;
        private static volatile Parser<NamedSettings> parser;
        /**
         * Bit 8 marks name as set; enabled, verified and count have no presence bit read here.
         */
        int bitField;
        boolean enabled;
        boolean verified;
        int count;
        String name = "";

        static {
            defaultInstance = new NamedSettings();
            GeneratedMessageLite.registerDefaultInstance(
                    NamedSettings.class,
                    defaultInstance);
        }

        private NamedSettings() {
        }

        private String getName() {
            return this.name;
        }

        /**
         * After the null check, bit 8 is set whatever the string is, so hasName turns true after
         * any setName call.
         */
        private void setName(String str) {
            str.getClass();
            this.bitField |= 8;
            this.name = str;
        }

        private boolean isEnabled() {
            return this.enabled;
        }

        private boolean isVerified() {
            return this.verified;
        }

        private boolean hasName() {
            return (this.bitField & 8) != 0;
        }

        private int getCount() {
            return this.count;
        }

        @Override
        protected final Object a(int i) {
            Parser messageParser = null;
            switch (ConfigMessagesSwitchMap.cases[i - 1]) {
                case 3: // build message info
                    Object[] objArr = new Object[]{"", "", "", "", ""};
                    return newMessageInfo(defaultInstance, "", objArr);
                case 7: // set memoized is-initialized
                    return null;
                case 1: // new mutable instance
                    return new NamedSettings();
                case 2: // new builder
                    return new NamedSettingsBuilder();
                case 4: // default instance
                    return defaultInstance;
                case 5: // parser
                    Parser messageParser2 = parser;
                    if (messageParser2 != null) {
                        return messageParser2;
                    }
                    synchronized (NamedSettings.class) {
                        messageParser2 = parser;
                        if (messageParser2 == null) {
                            messageParser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
                            parser = messageParser;
                            return messageParser;
                        }
                        return messageParser2;
                    }
                case 6: // get memoized is-initialized
                    return (byte) 1;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public final static class NamedSettingsBuilder
                extends GeneratedMessageLite.Builder<NamedSettings, NamedSettingsBuilder>
                implements MessageLiteOrBuilder {
            private NamedSettingsBuilder() {
                super(defaultInstance);
            }

            /**
             * Reads through to the builder's current instance, so it reflects any earlier setName
             * on this builder.
             */
            public final String getName() {
                return ((NamedSettings) this.instance).getName();
            }

            public final NamedSettingsBuilder setName(String str) {
                // Copies the instance first if it was already built, so that built message keeps
                // its old name.
                if (isBuilt) {
                    copyOnWriteInternal();
                    isBuilt = false;
                }
                ((NamedSettings) this.instance).setName(str);
                return this;
            }

            public final boolean isEnabled() {
                return ((NamedSettings) this.instance).isEnabled();
            }

            public final boolean isVerified() {
                return ((NamedSettings) this.instance).isVerified();
            }

            public final boolean hasName() {
                return ((NamedSettings) this.instance).hasName();
            }

            public final int getCount() {
                return ((NamedSettings) this.instance).getCount();
            }
        }
    }
}
