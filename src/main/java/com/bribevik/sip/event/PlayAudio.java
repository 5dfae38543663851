/*
 * Event carrying an int audio type; AudioType holds the constants FIRST (1) and SECOND (2).
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

public class PlayAudio extends EventBusEvent {

    public final int audioType;

    public PlayAudio(int audioType) {
        this.audioType = audioType;
    }

    public static final class AudioType {
        public static final int FIRST = 1;
        public static final int SECOND = 2;
        private static final int[] VALUES = new int[]{FIRST, SECOND};

        private AudioType() {
        }

        /**
         * Returns a copy, so callers changing the array cannot alter VALUES.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }
}
