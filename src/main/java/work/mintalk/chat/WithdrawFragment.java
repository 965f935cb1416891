/*
 * Withdrawal screen. It loads reasons with request 104, shows each one as a radio button with the
 * first preselected, and after a yes/no confirmation submits the chosen reason's id with request
 * 904. reasonIds maps each radio button's view id to the reason id from the server, so it is
 * rebuilt together with the buttons. A 904 result shows a dialog whose button pops the back stack,
 * and an ad is bound to an overlay view when the views are set up.
 */
package work.mintalk.chat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import chat.data.AdManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退会画面
 */
public class WithdrawFragment extends BaseChatFragment {

    private RadioGroup radioGroup;
    /**
     * Keyed by RadioButton view id, with the server's reason id as value. The confirm dialog reads
     * it to turn the checked button into the id to send.
     */
    SparseArray<String> reasonIds = new SparseArray<String>();// idを保持する配列

    /**
     * 退会理由リスト(退会画面)
     */
    private void populateReasons(JSONObject response) {
        try {
            // A fresh map is created alongside radioGroup.removeAllViews(), so ids from an earlier
            // list do not stay behind.
            reasonIds = new SparseArray<String>();// idを保持する配列

            JSONArray reasons = response.getJSONArray("list");
            radioGroup.removeAllViews();
            for (int i = 0; i < reasons.length(); i++) {
                JSONObject reason = reasons.getJSONObject(i);
                // The id is read only after addView, because RadioGroup gives a generated id to a
                // child radio button that has none when it is added.
                RadioButton radioButton = new RadioButton(mainActivity);
                radioButton.setText(reason.getString("name"));
                radioGroup.addView(radioButton);
                // 最初の選択肢をデフォルト選択にする
                if (i == 0) {
                    radioGroup.check(radioButton.getId());
                }
                reasonIds.append(radioButton.getId(), reason.getString("id"));// idを保持する配列
            }

        } catch (JSONException ex) {
            // A malformed entry stops the loop. The buttons added so far stay on screen with their
            // ids mapped.
            ex.printStackTrace();
        }
    }

    /**
     * API実行時レスポンス
     */
    @Override
    public void onResult(int requestCode, int result, String message, JSONObject response) {
        super.onResult(requestCode, result, message, response);

        switch (requestCode) {
            case 104:// 退会理由リスト(退会画面)
                try {
                    populateReasons(response);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("CHAT", "[Exception] onWebApiSuccess.");
                }
                break;

            case 904:// 退会申請
                try {
                    showDialog("退会申請を受け付けました", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getParentFragmentManager().popBackStack();// 退会申請完了後画面を閉じる
                        }
                    });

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
        return R.layout.m301206fragment;
    }

    @Override
    public void initViews(View view) {
        setupToolbar(R.string.app_name, false, false, true, false);

        radioGroup = view.findViewById(R.id.radioGroup);

        // 退会するボタン
        view.findViewById(R.id.btnResig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYesNoDialog(mainActivity.getString(R.string.dialog_message_resign), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 退会申請
                        int checkedId = radioGroup.getCheckedRadioButtonId();// 選択中のボタンID
                        String selectId = reasonIds.get(checkedId);//idを保持する配列
                        Bundle data = new Bundle();
                        data.putString("m_withdrawal_reasons_id", selectId);
                        apiClient.requestWith(904, data);
                    }
                });
            }
        });

        // 退会理由リスト(退会画面)
        apiClient.request(104);

        // 広告表示
        AdManager.getInstance().bindView(mainActivity, view.findViewById(R.id.imgAdOverlay));
        // The overlay view is bound before the ad is shown, both through the AdManager singleton.
        AdManager.getInstance().showAd(mainActivity);
    }
}
