/*
 * Sends the typed email and exchange password with request 906 to take over data from the native
 * app. When the 906 result arrives, it fires request 201 and shows a fixed test alert saying the
 * transfer succeeded. Results for other request codes get only the base class handling.
 */
package work.mintalk.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * ネイティブアプリ引き継ぎ
 */
public class DataTransferFragment extends BaseChatFragment {

    @Override
    public void onResult(int requestCode, int result, String message, JSONObject response) {
        super.onResult(requestCode, result, message, response);

        // Only 906 has a case here. The reply to the follow-up 201 request also arrives in this
        // switch, but it matches no case.
        switch (requestCode) {
            case 906:// ネイティブアプリ引き継ぎ
                try {
                    apiClient.request(201);
                    showAlert("テスト：データの引き継ぎに成功しました(サーバーメッセージ)");

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("CHAT", "[Exception] onWebApiSuccess.");
                }
                break;
        }
    }

    /**
     * API実行時エラー
     */
    @Override
    public void onFailure(int requestCode, int errorCode, String errorMessage) {
        super.onFailure(requestCode, errorCode, errorMessage);
    }

    @Override
    public int getLayoutId() {
        return R.layout.m300701fragment;
    }

    @Override
    public void initViews(View view) {
        setupToolbar(R.string.app_name, false, false, true, false);

        final EditText mailInput = view.findViewById(R.id.edMail);
        final EditText passInput = view.findViewById(R.id.edPass);

        // 引き継ぎボタン
        view.findViewById(R.id.btnMyLocation).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ネイティブアプリ引き継ぎ
                final String mail = mailInput.getText().toString();
                final String pass = passInput.getText().toString();

                // Only the email is checked. An empty password is still sent, while an empty email
                // sends nothing and gives no feedback.
                if (mail.length() > 0) {
                    Bundle data = new Bundle();
                    data.putString("email", mail);
                    data.putString("exchange_password", pass);
                    apiClient.requestWith(906, data);
                }
            }
        });
    }
}
