/*
 * Pairs an AsyncTask with an int type code, and TaskState lists the codes RUNNING (1) and FINISHED
 * (2). Unlike most events here, it does not extend EventBusEvent, so no source class travels with
 * it.
 */
package com.bribevik.utils.events;

import android.os.AsyncTask;
import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AsyncTaskEvent {

    public final int type;
    public final AsyncTask task;

    public AsyncTaskEvent(int type, AsyncTask task) {
        this.type = type;
        this.task = task;
    }

    public static final class TaskState {
        @IntDef(flag = true, value = {
                RUNNING,
                FINISHED
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface State {}
        public static final int RUNNING = 1;
        public static final int FINISHED = 2;
        private static final int[] VALUES = {RUNNING, FINISHED};

        private TaskState() {
        }

        /**
         * Returns a copy of the code array, so callers can change the result without altering
         * VALUES.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }
}
