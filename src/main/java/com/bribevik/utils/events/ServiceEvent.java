/*
 * Carries one service command as an Action, and each Action constant is bound to one group code
 * from Group: general, XMPP, SIP or contact sync. Receivers can first branch on the group and then
 * on the exact action. XmppService does this: it logs XMPP and general actions and acts only on
 * some of them.
 */
package com.bribevik.utils.events;

import androidx.annotation.IntDef;

import com.bribevik.utils.events.base.EventBusEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ServiceEvent extends EventBusEvent {
    public final Action action;

    public ServiceEvent(Action action) {
        this.action = action;
    }

    private int getGroup() {
        return Action.groupOf(action);
    }

    public enum Action {
        STOP(Group.GENERAL),
        DELAY_SERVICE_END(Group.GENERAL),

        XMPP_START(Group.XMPP),
        XMPP_RESTART(Group.XMPP),
        XMPP_STOP(Group.XMPP),

        SIP_START(Group.SIP),
        SIP_RESTART(Group.SIP),
        SIP_STOP(Group.SIP),
        SIP_RE_REGISTER(Group.SIP),

        SYNC_CONTACTS_STOP(Group.SYNC_CONTACTS),
        SYNC_CONTACTS_START(Group.SYNC_CONTACTS);

        @Group.Type
        private final int group;


        Action(@Group.Type int group) {
            this.group = group;
        }

        /**
         * Looks up an action's group code by reading the field directly, so a null action throws
         * NullPointerException.
         */
        public static int groupOf(Action action) {
            return action.group;
        }

        public static final class Group {
            /**
             * The group codes are compile-time int constants, so switch statements can use them as
             * case labels. This IntDef is not a flag set, so each value is a single exclusive
             * code.
             */
            @IntDef({XMPP, SIP, SYNC_CONTACTS, GENERAL})
            @Retention(RetentionPolicy.SOURCE)
            public @interface Type {}
            public static final int XMPP = 1;
            public static final int SIP = 2;
            public static final int SYNC_CONTACTS = 3;
            public static final int GENERAL = 4;
            private static final int[] VALUES = {XMPP, SIP, SYNC_CONTACTS, GENERAL};

            private Group() {
            }

            public static int[] values() {
                return VALUES.clone();
            }
        }
    }
}
