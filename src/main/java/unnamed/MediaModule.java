/*
 * Stack listener that applies stored sound levels after stack initialisation and logs account
 * changes.
 */
package unnamed;

import android.content.Context;

import org.pjsip.pjsua.pjsua;

/**
 * Stack module for the sound levels: once the stack is initialised the saved speaker and
 * microphone levels are applied to the conference bridge's sound port (slot 0).
 */
public final class MediaModule implements PjStrUtils.Listener {
    private Context context;

    @Override
    public void onAttach(Context context) {
        // In the shown code the context is used only for the log line in onAccountChanged.
        this.context = context;
    }

    @Override
    public void onInit() {
        AppSettings settings = AppSettings.getInstance();
        try {
            // rx on slot 0 is the level of sound coming from the microphone; tx is the level sent
            // to the speaker.
            pjsua.conf_adjust_rx_level(0, settings.getSndMicLevel());
            pjsua.conf_adjust_tx_level(0, settings.getSndSpeakerLevel());
        } catch (RuntimeException e) {
            Logger.logWarn(this, "Can't apply sound levels: %s", e.getMessage());
        }
    }

    @Override
    public void onAccountChanged(int pjsipAccountId, SipAccountConfig account) {
        Logger.logDebug(this, "Account %d changed (context set: %b)", pjsipAccountId, context != null);
    }
}
