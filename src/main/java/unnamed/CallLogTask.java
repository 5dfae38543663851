/*
 * Background task that writes one call history record from a caller and, when the write succeeds,
 * posts QueryDatabaseLog so the call log is reloaded. The call mode decides whether the entry is
 * marked seen and how its display name is formed.
 */
package unnamed;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.QueryDatabaseLog;

public final class CallLogTask extends EventAsyncTask {

	private final int durationSeconds;
	private final int callMode;
	private final CallerInfo caller;

	/**
	 * Uses call mode 3, no caller id override and a duration of 0.
	 */
	public CallLogTask(CallerInfo caller) {
		this(3, caller, null, 0);
	}

	public CallLogTask(int callMode, CallerInfo caller, String callerIdNumber, int durationSeconds) {
		this.callMode = callMode;
		this.durationSeconds = durationSeconds;
		this.caller = caller;

		// A non-empty caller id replaces displayNumber on the passed caller object itself, so the
		// caller holds the new number afterwards.
		if (ValueChecks.hasText(callerIdNumber)) {
			this.caller.displayNumber = callerIdNumber;
		}

		Logger.logInfo(this, "caller.name %s, caller.number %s, caller.sipAddress: %s, displayNumber: %s, callMode: %d", this.caller.contactName, this.caller.displayNumber, this.caller.address, callerIdNumber, this.callMode);
	}

	@Override
	protected final Object doInBackground(Object[] objects) {
		return saveCallLog();
	}

	@Override
	public final void onPostExecute(Object o) {
		super.onPostExecute((Boolean) o);

		Boolean isChanged = (Boolean) o;

		// Unboxes the result of saveCallLog, which is never null.
		if (isChanged) {
			EventBus.getDefault().post(new QueryDatabaseLog().from(this));
		}
	}

	private Boolean saveCallLog() {
		try {

			MainApplication application = MainApplication.getInstance();
			if (application != null) {
				MessageRecord messageRecord = new MessageRecord();
				messageRecord.date = System.currentTimeMillis();
				// Only mode 3 is stored unseen; every other mode is marked seen.
				messageRecord.seen = (callMode != 3);
				messageRecord.number = caller.displayNumber;
				messageRecord.callType = callMode;
				messageRecord.duration = durationSeconds;
				messageRecord.normalizedNumber = NumberFormatter.format(caller.displayNumber);

				// Display name: the matched contact's name; else, when the mode is not 1, the
				// number formatted by AppComponent.toDisplayNumber; in mode 1 the raw number.
				if (caller.contact != null) {
					messageRecord.contactId = caller.contact.sourceType;
					messageRecord.displayName = caller.contact.getDisplayName();
				} else if (callMode != 1) {
					messageRecord.displayName = AppComponent.toDisplayNumber(caller.displayNumber);
				} else {
					messageRecord.displayName = caller.displayNumber;
				}

				CallHistoryDao.insertRecord(application, messageRecord);

				// TRUE only after the insert; FALSE when there is no application instance or any
				// step throws.
				return Boolean.TRUE;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return Boolean.FALSE;
	}

	private void finishSave(Boolean isChanged) {
		super.onPostExecute(isChanged);

		if (isChanged) {
			EventBus.getDefault().post(new QueryDatabaseLog().from(this));
		}
	}
}
