/*
 * Screen that asks the server for one document and shows its title and HTML body. initViews binds
 * the two text views and then sends request 902 with doc_type and, for type 1 only, the help
 * title. The reply comes back through onResult, which fills both views.
 */
package app.ui;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import org.json.JSONObject;

import work.mintalk.chat.BaseChatFragment;
import work.mintalk.chat.R;

/**
 * 文書表示: DocType (1 利用ガイド HelpTitle, 2 利用規約, 3/4 ポリシー) の文書をサーバーから取得して表示する.
 */
public class DocumentFragment extends BaseChatFragment {
    private TextView titleView;
    private TextView bodyView;

    @Override
    public int getLayoutId() { return R.layout.m_document_fragment; }

    @Override
    public void initViews(View view) {
        setupToolbar(R.string.app_name, false, false, true, false);
        titleView = view.findViewById(R.id.tvDocTitle);
        bodyView = view.findViewById(R.id.tvDocBody);
        // Lets links in the rendered HTML body respond to taps.
        bodyView.setMovementMethod(LinkMovementMethod.getInstance());

        // 文書取得
        Bundle args = getArguments();
        Bundle params = new Bundle();
        // The type goes out as a string, so DocType 2 becomes "2"; arguments must be set, since
        // getArguments() is read without a check.
        params.putString("doc_type", String.valueOf(args.getInt("DocType")));
        if (args.getInt("DocType") == 1) {
            params.putString("title", args.getString("HelpTitle"));
        }
        apiClient.requestWith(902, params);
    }

    @Override
    public void onResult(int requestCode, int result, String message, JSONObject json) {
        // The base class handles every reply first, and only then is request 902 handled here.
        super.onResult(requestCode, result, message, json);
        if (requestCode == 902) {
            try {
                titleView.setText(json.getString("title"));
                // FROM_HTML_MODE_LEGACY turns the body's HTML markup into styled text for the
                // TextView.
                bodyView.setText(HtmlCompat.fromHtml(json.getString("body"), HtmlCompat.FROM_HTML_MODE_LEGACY));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("CHAT", "[Exception] onWebApiSuccess.");
            }
        }
    }
}
