/*
 * Builds an AlertDialog from the message that newInstance stores in the arguments, so the text
 * survives the fragment being recreated. However the dialog goes away, onDismiss tells the host
 * activity.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * メッセージを表示するだけのダイアログ。閉じると、ホストのアクティビティ（CloseListener）に知らせる。
 */
public class MessageDialogFragment extends DialogFragment {

    public interface CloseListener {
        void onClose();
    }

    public static MessageDialogFragment newInstance(String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The close button gets a null listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(requireActivity())
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton("閉じる", null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The host activity must implement CloseListener, or the cast that follows throws
        // ClassCastException; this runs on back press and outside taps as well as the close
        // button.
        super.onDismiss(dialog);
        ((CloseListener) requireActivity()).onClose();
    }
}
