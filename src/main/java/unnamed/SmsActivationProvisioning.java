/*
 * Listens for incoming SMS while the controller exists and feeds an activation code to the web
 * page. The receiver is registered when the controller is built and unregistered in release. A
 * message counts only if its sender contains a fixed digit sequence and its body contains "Code:
 * ". The four characters after that marker are passed to insertActivationCode in the web view.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;

import org.json.JSONObject;

public class SmsActivationProvisioning extends ProvisioningWebController {
	protected static final String smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED";

	final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			try {
				// A null action throws here and, like any parsing failure, is caught below.
				if(intent.getAction().equals(smsReceivedAction)) {
					Logger.logError(SmsActivationProvisioning.class, "RECEIVED SMS");
					SmsMessage[] message = null;
					Bundle bundle = intent.getExtras();
					if (bundle != null){
						// Each pdus entry is the raw byte[] of one SMS part, and each part becomes
						// one SmsMessage.
						Object[] pdus = (Object[]) bundle.get("pdus");
						// An absent or empty array ends processing with no action.
						if(!ValueChecks.hasArrayItems(pdus)) return;
						message = new SmsMessage[pdus.length];
						for (int i = 0; i < pdus.length; i++) {
							message[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						}

						for (SmsMessage currentMessage : message){
							if(currentMessage != null) {
								String sender = currentMessage.getOriginatingAddress();
								String text = currentMessage.getMessageBody();
								Logger.logVerbose(this, "sender: %s, text: %s", sender, text);
								if(ValueChecks.isEmptyText(sender)) {
									Logger.logError(this, "sender is empty");
									continue;
								}
								if(ValueChecks.isEmptyText(text)) {
									Logger.logError(this, "text is empty");
									continue;
								}

								// Substring match, so any sender that contains the sequence, with
								// or without a prefix, passes.
								if(!sender.contains("55512345")) {
									Logger.logError(this, "sender is not examplecorp, sender: %s", sender);
									continue;
								}

								if(text.contains("Code: ")) {
									String[] slices = text.split("Code: ");
									// Takes the four characters after the first marker: "Your
									// Code: 1234 thanks" splits into "Your " and "1234 thanks",
									// giving "1234". Fewer than four characters after the marker,
									// or none at all, throws and is caught below.
									String code = slices[1].substring(0, 4);
									Logger.logInfo(this, "Activation Code: %s", code);
									// quoted as a JavaScript string literal so the code cannot break out of it
									webView.loadUrl("javascript:insertActivationCode(" + JSONObject.quote(code) + ", true)");
									// Stops at the first message with a code; later messages are
									// not checked.
									return;
								}
								else {
									Logger.logError(this, "text doesn't contain code, message: %s", text);
								}
							}
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private SmsActivationProvisioning(final Activity activity, final Handler activityHandler, final DefaultAccountSettings config, Uri data) {
		super(activity, activityHandler, config, data);
		// A registration failure is ignored and leaves the controller without SMS input.
		try {activity.registerReceiver(smsReceiver, new IntentFilter(smsReceivedAction));}catch(Exception e){}
	}

	@Override
	public final void release() {
		super.release();
		// Errors from unregistering are ignored, as when registration failed in the constructor.
		try {this.activity.unregisterReceiver(smsReceiver);}catch(Exception e){}
	}
}
