/*
 * Shows the result_message extra in a MessageDialogFragment over a full-screen, title-less
 * activity. onClose, the fragment's CloseListener callback, finishes the activity so that it ends
 * with the dialog.
 */
package work.mintalk.chat;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import dialog.MessageDialogFragment;

public class MPopUpActivityDialog extends FragmentActivity implements MessageDialogFragment.CloseListener {

    @Override
    public void onClose() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String resultMessage = getIntent().getStringExtra("result_message");

        MessageDialogFragment df = MessageDialogFragment.newInstance(resultMessage);
        // A null tag means this dialog cannot later be found by tag.
        df.show(getSupportFragmentManager(), null);
    }

}
