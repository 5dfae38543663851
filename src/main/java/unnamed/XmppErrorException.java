/*
 * Exception wrapping a Smack StanzaError. It turns the error either into its own descriptive text
 * or into a localized message chosen by error type.
 */
package unnamed;

import android.content.Context;

import net.vtr.softphone.R;

import org.jivesoftware.smack.packet.StanzaError;

/**
 * Wraps an XMPP stanza error; instances come from the factory from().
 */
public final class XmppErrorException extends Exception
{
    private static final long serialVersionUID = -5428816786977165079L;
    private final StanzaError stanzaError;

    private XmppErrorException(StanzaError stanzaError)
    {
        // No detail message is passed to the superclass; getMessage is overridden to read the
        // wrapped error instead.
        super();
        this.stanzaError = stanzaError;
    }

    public static XmppErrorException from(StanzaError stanzaError)
    {
        return new XmppErrorException(stanzaError);
    }

    @Override
    public String getMessage()
    {
        // Returns an empty string, not null, when there is no error or its descriptive text is
        // empty.
        String description = "";

        if (this.stanzaError != null && ValueChecks.hasText(this.stanzaError.getDescriptiveText())) {
            description = this.stanzaError.getDescriptiveText();
        }

        return description;
    }

    /**
     * Needs a Context to reach string resources. A null error or type falls back to the general
     * error string, as does a type without its own case, such as CONTINUE.
     */
    public String getErrorMessage(Context context)
    {
        String description;

        if (this.stanzaError != null && this.stanzaError.getType() != null) {
            switch (this.stanzaError.getType()) {
                case WAIT:
                    description = context.getResources().getString(R.string.wizard_xmpp_error_wait);
                    break;
                case AUTH:
                    description = context.getResources().getString(R.string.wizard_xmpp_error_auth);
                    break;
                case CANCEL:
                    description = context.getResources().getString(R.string.wizard_xmpp_error_cancel);
                    break;
                case MODIFY:
                    description = context.getResources().getString(R.string.wizard_xmpp_error_modify);
                    break;
                default:
                    description = context.getResources().getString(R.string.wizard_xmpp_error_general);
                    break;
            }
        } else {
            description = context.getResources().getString(R.string.wizard_xmpp_error_general);
        }

        return description;
    }

    private StanzaError getStanzaError()
    {
        return this.stanzaError;
    }
}
