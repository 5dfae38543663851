/*
 * Helpers for the chat layer: escaping and unescaping the five predefined XML entities, picking a
 * group chat's display name, reading and writing per-chat mute settings held in AppConfig, and
 * scheduling background jobs through JobScheduler. A chat can be muted until a stored time in
 * seconds, during a daily HH:mm window that may cross midnight, or permanently when both window
 * ends are equal. Each mute setter clears all mute fields first, and getMuteStatusText checks
 * permanent, daily, then temporary mutes in that order.
 */
package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.text.format.DateFormat;

import com.bribevik.xmpp.service.XmppJobService;

import java.util.Calendar;
import java.util.Date;

import net.vtr.softphone.R;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;

public final class ChatUtils {
    // Entities to be escaped
    private static final String GT_ENTITY = "&gt;";
    private static final String LT_ENTITY = "&lt;";
    private static final String AMP_ENTITY = "&amp;";
    private static final String APOS_ENTITY = "&apos;";
    private static final String QUOT_ENTITY = "&quot;";

    /**
     * Fourteen days of 86,400,000 ms each is 1,209,600,000 ms; the L suffix makes the last
     * multiplication, and so the result, long.
     */
    private static long getTwoWeeksAgoMillis() {
        return System.currentTimeMillis() - (14 * 24 * 3600 * 1000L);
    }

    /**
     * A message body with nothing to show the user (none or blank); such messages raise no
     * notification.
     */
    public static boolean isServiceBody(String body) {
        return !ValueChecks.hasText(body);
    }

    /**
     * Whole seconds elapsed, truncated, minus one: a timestamp 2,500 ms old gives 2 - 1 = 1, one
     * 500 ms old gives -1, and a future timestamp gives a negative value.
     */
    public static int secondsSince(long millis) {
        return (int) ((System.currentTimeMillis() - millis) / 1000) - 1;
    }

    /**
     * Replaces &, <, >, double and single quotes with their entities, appending runs of plain
     * chars in bulk rather than one by one; null or empty input gives an empty string, and input
     * with nothing to escape is returned as the same object.
     */
    public static String escapeXml(String input) {
        // Null/empty test
        if (ValueChecks.isEmptyText(input)) {
            return "";
        }

        // Cache input length
        final char[] inputCharArray = input.toCharArray();
        final int inputLength = inputCharArray.length;

        // Set the initial estimate to 30% overflow
        final int initialCapacity = (int) (inputLength * 1.3);
        final StringBuilder buf = new StringBuilder(initialCapacity);
        String entityEncoding = null;

        // Copy input chars to output string, substituting entities as needed
        int copyStart = 0, copyEnd = 0;
        while (copyEnd < inputLength) {
            final char charAtCopyEnd = inputCharArray[copyEnd];
            // Substitute entity if we need to and set entityEncoding
            switch (charAtCopyEnd) {
                case '&':
                    entityEncoding = AMP_ENTITY;
                    break;
                case '<':
                    entityEncoding = LT_ENTITY;
                    break;
                case '>':
                    entityEncoding = GT_ENTITY;
                    break;
                case '"':
                    entityEncoding = QUOT_ENTITY;
                    break;
                case '\'':
                    entityEncoding = APOS_ENTITY;
                    break;
                default:
                    entityEncoding = null;
                    break;
            }

            if (entityEncoding != null) {
                // Copy previous non-escaped sequence
                if (copyEnd > copyStart) {
                    buf.append(inputCharArray, copyStart, copyEnd - copyStart);
                }
                // Bump copy forward
                copyStart = copyEnd + 1;
                // Append escaped entity to output
                buf.append(entityEncoding);
                entityEncoding = null;
            }

            copyEnd++;
        }

        // copyStart stays 0 only when no char was substituted, because every substitution moves it
        // to at least 1. Otherwise the plain tail is appended. For example, "a<b" gives "a&lt;b".
        return copyStart == 0 ?
                input : // No escapes -> return unchanged string
                copyEnd > copyStart ?
                        ValueChecks.hasText(buf.append(inputCharArray, copyStart, copyEnd - copyStart)) ?
                                buf.toString() : // Some substitution occurred -> return escaped buffer
                                input : // Buffer is blank -> return unchanged string
                        ValueChecks.hasText(buf) ?
                                buf.toString() : // Some substitution occurred and no remaining text -> return escaped buffer
                                input; // Buffer is blank -> return unchanged string
    }

    /**
     * Reverses escapeXml for the same five entities in one left-to-right pass; an ampersand that
     * begins none of them, as in "a&b", is copied as is. Each match is tested at the current
     * position only, so "&amp;lt;" becomes "&lt;", not "<".
     */
    private static String unescapeXml(String input) {
        if (ValueChecks.isEmptyText(input)) {
            return "";
        }

        // where: &lt; &gt; &quot; &apos; &amp;
        StringBuilder sb = new StringBuilder(input.length());
        int maxPos = input.length();
        for (int pos = 0; pos < maxPos; pos++) {
            char ch = input.charAt(pos);
            switch (ch) {
                case '&':
                    if (input.startsWith(AMP_ENTITY, pos)) {
                        sb.append('&');
                        // The loop's pos++ adds the last step. So "&amp;" (length 5) advances pos
                        // by 4 here and then 1 more.
                        pos += AMP_ENTITY.length() - 1;
                        continue;
                    }
                    if (input.startsWith(APOS_ENTITY, pos)) {
                        sb.append('\'');
                        pos += APOS_ENTITY.length() - 1;
                        continue;
                    }
                    if (input.startsWith(QUOT_ENTITY, pos)) {
                        sb.append('\"');
                        pos += QUOT_ENTITY.length() - 1;
                        continue;
                    }
                    if (input.startsWith(LT_ENTITY, pos)) {
                        sb.append('<');
                        pos += LT_ENTITY.length() - 1;
                        continue;
                    }
                    if (input.startsWith(GT_ENTITY, pos)) {
                        sb.append('>');
                        pos += GT_ENTITY.length() - 1;
                        continue;
                    }
                    // No entity matched, so the ampersand falls through to the plain append below.
                    break;
            }
            sb.append(ch);
        }

        return ValueChecks.hasText(sb) ? sb.toString() : input;
    }

    /**
     * Tries the room's subject, then the info's subject, description and name, taking the first
     * with text and unescaping it; returns null when info or muc is null, the room is not joined,
     * no field has text, or any call throws.
     */
    public static String getRoomName(Object sender, MultiUserChat muc, RoomInfo info) {
        String room = null;
        try {
            if (info != null && muc != null && muc.isJoined()) {
                Logger.logDebug(sender, "muc.subject: %s, info.subject: %s, info.name: %s, info.desc: %s", muc.getSubject(), info.getSubject(), info.getName(), info.getDescription());
                if (ValueChecks.hasText(muc.getSubject())) {
                    room = unescapeXml(muc.getSubject());
                }
                if (ValueChecks.isEmptyText(room) && ValueChecks.hasText(info.getSubject())) {
                    room = unescapeXml(info.getSubject());
                }
                if (ValueChecks.isEmptyText(room) && ValueChecks.hasText(info.getDescription())) {
                    room = unescapeXml(info.getDescription());
                }
                if (ValueChecks.isEmptyText(room) && ValueChecks.hasText(info.getName())) {
                    room = unescapeXml(info.getName());
                }
                if (ValueChecks.hasText(room)) {
                    return room;
                }
                Logger.logError(sender, "Could not detect room name in any config or info field for room: %s", muc.getRoom());
            } else {
                Logger.logError(sender, "info=null: %b, muc==null: %b, muc.isJoined(): %b", info == null, muc == null, muc != null && muc.isJoined());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isMuted(String chatJid) {
        return isTemporarilyMuted(chatJid) || isDailyMuted(chatJid) || isPermanentlyMuted(chatJid);
    }

    /**
     * The stored value is read as epoch seconds, so it is scaled to milliseconds before comparing
     * with the clock; zero or less means no temporary mute.
     */
    private static boolean isTemporarilyMuted(String chatJid) {
        try {
            long muteUntil = AppConfig.getInstance().getChatMuteUntil(chatJid);
            if (muteUntil > 0) {
                return (muteUntil * 1000) > System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String formatMuteUntil(String chatJid) {
        try {
            long muteUntil = AppConfig.getInstance().getChatMuteUntil(chatJid);
            if (muteUntil > 0) {
                // Android DateFormat pattern giving two-digit day, short month name and 24-hour
                // time.
                return DateFormat.format("dd MMM HH:mm", new Date(muteUntil * 1000)).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Times compare as hours plus minutes/100, which keeps their order since minutes stay below
     * 60. When start exceeds end the window crosses midnight: for 22:00 to 07:00, 23.15 and 6.30
     * are muted while 12.00 is not. Both bounds are inclusive, and equal bounds fall to false
     * here, as isPermanentlyMuted covers them. A malformed time throws inside the try and also
     * yields false.
     */
    private static boolean isDailyMuted(String chatJid) {
        try {
            float startTime = parseTimeOfDay(AppConfig.getInstance().getChatMuteDailyFrom(chatJid));
            float endTime = parseTimeOfDay(AppConfig.getInstance().getChatMuteDailyUntil(chatJid));
            float now = currentHoursFraction();
            if (startTime < endTime) {
                return now >= startTime && now <= endTime;
            } else if (startTime > endTime) {
                return now >= startTime || now <= endTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean hasDailyMuteWindow(String chatJid) {
        return ValueChecks.hasText(AppConfig.getInstance().getChatMuteDailyFrom(chatJid)) && ValueChecks.hasText(AppConfig.getInstance().getChatMuteDailyUntil(chatJid));
    }

    /**
     * Equal window ends count as permanent, so 08:00 to 08:00 mutes all day just like 00:00 to
     * 00:00; setDailyMute with all zeros produces this state.
     */
    private static boolean isPermanentlyMuted(String chatJid) {
        return ValueChecks.textEquals(AppConfig.getInstance().getChatMuteDailyFrom(chatJid), "00:00") && ValueChecks.textEquals(AppConfig.getInstance().getChatMuteDailyUntil(chatJid), "00:00") ||
                ValueChecks.textEquals(AppConfig.getInstance().getChatMuteDailyFrom(chatJid), AppConfig.getInstance().getChatMuteDailyUntil(chatJid));
    }

    /**
     * Branch order sets precedence: permanent, then daily window, then a future temporary time,
     * else the plain mute label. Because the setters clear each other's fields, only one kind is
     * normally set.
     */
    public static String getMuteStatusText(Context context, String chatJid) {
        if (isPermanentlyMuted(chatJid)) {
            return context.getString(R.string.xmpp_chat_muted_permanently);
        } else if (hasDailyMuteWindow(chatJid)) {
            return context.getString(R.string.xmpp_chat_muted_daily, AppConfig.getInstance().getChatMuteDailyFrom(chatJid), AppConfig.getInstance().getChatMuteDailyUntil(chatJid));
        } else if (isTemporarilyMuted(chatJid)) {
            return context.getString(R.string.xmpp_chat_muted_until, formatMuteUntil(chatJid));
        } else {
            return context.getString(R.string.xmpp_chat_mute);
        }
    }

    /**
     * Turns "HH:mm" into hours plus minutes/100, so "07:45" gives 7.45; blank input gives 0,
     * midnight. Text without a colon makes parts[1] throw ArrayIndexOutOfBoundsException, which
     * isDailyMuted catches.
     */
    private static float parseTimeOfDay(String timeOfDay) {
        if (ValueChecks.hasText(timeOfDay)) {
            String[] parts = timeOfDay.split(":");
            return Float.parseFloat(parts[0]) + Float.parseFloat(parts[1]) / 100.0f;
        }
        return 0;
    }

    /**
     * Same encoding as parseTimeOfDay for the current local time, e.g. 14:05 gives 14.05.
     */
    private static float currentHoursFraction() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + Calendar.getInstance().get(Calendar.MINUTE) / 100f;
    }

    /**
     * Clears the daily window first so the temporary mute is the only one set; the value is stored
     * unchanged and isTemporarilyMuted reads it as epoch seconds.
     */
    public static void setMuteDuration(String chatJid, int seconds) {
        clearMute(chatJid);
        AppConfig.getInstance().setChatMuteUntil(chatJid, seconds);
    }

    /**
     * Stores both ends as zero-padded HH:mm, e.g. 7, 5, 22, 0 gives "07:05" and "22:00", the form
     * parseTimeOfDay splits and isPermanentlyMuted compares; equal ends make the mute permanent.
     */
    public static void setDailyMute(String chatJid, int fromHour, int fromMin, int toHour, int toMin) {
        clearMute(chatJid);
        String dailyStart = String.format(AppConfig.getInstance().getLocale(), "%02d:%02d", fromHour, fromMin);
        String dailyEnd = String.format(AppConfig.getInstance().getLocale(), "%02d:%02d", toHour, toMin);
        AppConfig.getInstance().setChatMuteDailyFrom(chatJid, dailyStart);
        AppConfig.getInstance().setChatMuteDailyUntil(chatJid, dailyEnd);
    }

    public static void clearMute(String chatJid) {
        // Zero disables the temporary mute, since only values above zero are checked.
        AppConfig.getInstance().setChatMuteUntil(chatJid, 0);
        AppConfig.getInstance().setChatMuteDailyFrom(chatJid, null);
        AppConfig.getInstance().setChatMuteDailyUntil(chatJid, null);
    }

    /**
     * The job id and the job_id extra are both the task type's ordinal, so reordering XmppTaskType
     * changes them.
     */
    private static boolean scheduleMessageResend(Context context) {
        XmppTaskType jobId = XmppTaskType.MESSAGE_RESEND;
        PersistableBundle parameters = new PersistableBundle();
        parameters.putInt("job_id", jobId.ordinal());
        return scheduleJob(context, parameters, jobId);
    }

    private static boolean scheduleJoinMuc(Context context, String roomJid, String sourceJid) {
        XmppTaskType jobId = XmppTaskType.JOIN_MUC;
        PersistableBundle parameters = new PersistableBundle();
        parameters.putInt("job_id", jobId.ordinal());
        parameters.putString("room_jid", roomJid);
        parameters.putString("sender_jid", sourceJid);
        return scheduleJob(context, parameters, jobId);
    }

    private static boolean scheduleDataSync(Context context) {
        XmppTaskType jobId = XmppTaskType.DATA_SYNC;
        PersistableBundle parameters = new PersistableBundle();
        parameters.putInt("job_id", jobId.ordinal());
        return scheduleJob(context, parameters, jobId);
    }

    /**
     * Builds a persisted job for XmppJobService that needs any network, may run after at least 1 s
     * and must run within 356 days (30,758,400,000 ms, hence the long). Its id is the task type's
     * ordinal, so cancelling that id first leaves at most one pending job per type. Returns false
     * when the scheduler service is unavailable.
     */
    public static boolean scheduleJob(Context context, PersistableBundle parameters, XmppTaskType jobId) {
        ComponentName componentName = new ComponentName(context, XmppJobService.class);
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(jobId.ordinal(), componentName)
                .setMinimumLatency(1000)
                .setOverrideDeadline(356 * 24 * 3600 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresCharging(false)
                .setPersisted(true)
                .setExtras(parameters);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.cancel(jobId.ordinal());
            jobScheduler.schedule(jobInfoBuilder.build());
            return true;
        }
        return false;
    }
}
