/*
 * Builds a non-cancelable server connection error with a single button from any Context. It does
 * no lifecycle check, so getDialog always returns the dialog built here.
 */
package unnamed;

import android.content.Context;

import net.vtr.softphone.R;

final public class ServerErrorDialog
{
	private final Dialog2 dialog;

	public ServerErrorDialog(Context context)
	{
		dialog = new Dialog2.Builder(context)
				.setTitle(R.string.word_error)
				.setMessage(R.string.server_connection_message)
				.setCancelable(false)
				.setPositiveText(R.string.network_btn_ok)
				.create();
	}

	public Dialog2 getDialog()
	{
		AppReset.isDebugBuild();

		return dialog;
	}
}
