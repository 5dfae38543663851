/*
 * Wraps an already built Dialog in a DialogFragment so that a fragment manager shows it.
 * newInstance clears the dialog's own cancel and dismiss listeners, stores the dialog, and keeps
 * an optional cancel listener that onCancel forwards to; onCreateDialog then hands back the stored
 * dialog.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public final class DialogHolderFragment extends DialogFragment
{
  private Dialog dialog = null;
  private DialogInterface.OnCancelListener cancelListener = null;

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // With no stored dialog, as when the fragment was built by the default constructor instead of
    // newInstance, showsDialog is turned off so the fragment does not try to show a null dialog.
    if (this.dialog == null)
      setShowsDialog(false);
    return this.dialog;
  }

  @Override
  public final void onCancel(DialogInterface dialogInterface)
  {
    if (this.cancelListener != null)
      this.cancelListener.onCancel(dialogInterface);
  }

  private static DialogHolderFragment newInstance(Dialog dialog)
  {
    return newInstance(dialog, null);
  }

  public static DialogHolderFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener)
  {
    DialogHolderFragment fragment = new DialogHolderFragment();
    Dialog checkedDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
    checkedDialog.setOnCancelListener(null);
    checkedDialog.setOnDismissListener(null);
    fragment.dialog = checkedDialog;
    if (cancelListener != null)
      fragment.cancelListener = cancelListener;
    return fragment;
  }

  @Override
  public final void show(FragmentManager manager, String tag)
  {
    super.show(manager, tag);
  }
}
