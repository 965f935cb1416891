/*
 * Shows the help menu. initViews binds four fixed entries to views in the layout, sends request
 * 901 for the user guide list and shows an ad. When the 901 result arrives, onResult passes the
 * JSON to showHelpList, which adds one row per guide title below those entries. Every row, fixed
 * or added, calls onMenuItemClick, which picks the next fragment by menu id and opens it with
 * replaceFragment. rootView and helpItems are set only in initViews, and the request is sent after
 * that, so showHelpList always finds them set.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import work.mintalk.chat.BaseChatFragment;
import work.mintalk.chat.CommentPostFragment;
import work.mintalk.chat.R;
import work.mintalk.chat.WithdrawFragment;

import menu.MenuItem;
import menu.MenuItem.MenuItemListener;

import chat.data.AdManager;

/**
 * ヘルプ画面
 */

public class HelpFragment extends BaseChatFragment implements MenuItemListener {
    private List<MenuItem> helpItems;
    private View rootView;

    public HelpFragment() {
    }

    /**
     * These final fields with constant initializers are constant variables, which is what lets
     * them serve as case labels in onMenuItemClick; computing one at runtime would stop that
     * switch from compiling.
     */
    private final int menuIdGuideline = 0;
    private final int menuIdTerms = 1;
    private final int menuIdPrivacyPolicy = 2;
    private final int menuIdWithdraw = 3;
    private final int menuIdUserGuide = 4;

    /**
     * 利用ガイド作成
     * @param json JSONオブジェクト
     */
    public void showHelpList(JSONObject json) {
        try {
            List<String> helpList = new ArrayList<>();

            // All titles are collected before any view is touched, so a missing "list" key or an
            // entry without "title" throws here and adds no rows at all, rather than a partial
            // list.
            JSONArray jsonArray = json.getJSONArray("list");
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject helpData = jsonArray.getJSONObject(i);
                helpList.add(helpData.getString("title"));
            }

            LinearLayout layout = rootView.findViewById(R.id.helplist);
            LayoutInflater inflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            MenuItem menuItem = null;

            for(String title : helpList){
                // Each row is inflated with no parent and appended at the end of the helplist
                // layout, so the rows appear in the same order as the JSON array.
                View rowView = inflater.inflate(R.layout.m_layout_menu_list_item, null);
                layout.addView(rowView, layout.getChildCount());
                // All guide rows share the menuIdUserGuide id, so onMenuItemClick tells them apart
                // only by title; for titles A and B, tapping the second row opens DocumentFragment
                // with HelpTitle B.
                menuItem = new MenuItem(mainActivity, this, menuIdUserGuide, rowView);
                menuItem.setTitle(title);
                helpItems.add(menuItem);
            }

            if(helpList.size() > 0) {
                menuItem.setEnabled(false);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MenuItem クリック
     */
    @Override
    public void onMenuItemClick(MenuItem item) {
        // 画面遷移
        Fragment fragment = null;

        // Ids not matched here return early, so replaceFragment is never called with a null
        // fragment.
        switch(item.getMenuId()){
            // ガイドライン基本
            case menuIdGuideline:
                fragment = new CommentPostFragment();
                break;
            // サービスについて
            case menuIdTerms: {
                // 文書表示用のタイプを指定
                Bundle args = new Bundle();
                args.putInt("DocType", 2);
                // 画面遷移
                fragment = new DocumentFragment();
                fragment.setArguments(args);
            }
            break;
            // プライバシーポリシー
            case menuIdPrivacyPolicy: {
                // 文書表示用のタイプを指定
                Bundle args = new Bundle();
                args.putInt("DocType", 4);
                // 画面遷移
                fragment = new DocumentFragment();
                fragment.setArguments(args);
            }
            break;
            // 退会
            case menuIdWithdraw:
                // 画面遷移
                fragment = new WithdrawFragment();
                break;
            // 利用ガイド
            case menuIdUserGuide:
                // タイトル取得
                String title = item.getTitle();
                // 文書表示用のタイプを指定
                Bundle args = new Bundle();
                // This case sends DocType 1 together with the row title to DocumentFragment; the
                // terms and privacy cases send only DocType, 2 and 4.
                args.putInt("DocType", 1);
                args.putString("HelpTitle", title);
                // 画面遷移
                fragment = new DocumentFragment();
                fragment.setArguments(args);
                break;
            default:
                return;
        }

        // 画面遷移
        replaceFragment(fragment, true);
    }

    /**
     * WebApi 成功
     * @param responseCode   レスポンスコード
     * @param msg            API指定メッセージ
     * @param json           JSONオブジェクト
     */
    @Override
    public void onResult(int requestId, int responseCode, String msg, JSONObject json) {
        super.onResult(requestId, responseCode, msg, json);
        switch(requestId) {
            // 利用ガイド取得
            case 901:
                try {
                    // 利用ガイド作成
                    showHelpList(json);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("CHAT", "[Exception] onWebApiSuccess.");
                }
                break;
        }
    }

    /**
     * 通信エラー
     * @param responseCode   レスポンスコード
     * @param requestId   処理種別
     * @param msg         エラーメッセージ
     */
    @Override
    public void onFailure(int requestId, int responseCode, String msg) {
        super.onFailure(requestId, responseCode, msg);
    }

    @Override
    public int getLayoutId() { return R.layout.m301201fragment; }

    @Override
    public void initViews(final View view) {
        // Toolbar セットアップ
        setupToolbar(R.string.app_name, false, false, true, false);

        rootView = view;

        // メニューアイテム
        helpItems = new ArrayList<>();
        // ガイドライン基本
        MenuItem menuItem = new MenuItem(mainActivity, this, menuIdGuideline, view.findViewById(R.id.menu01));
        menuItem.setTitle(getString(R.string.a101201_menu_2_1));
        helpItems.add(menuItem);
        // サービスについて
        menuItem = new MenuItem(mainActivity, this, menuIdTerms, view.findViewById(R.id.menu02));
        menuItem.setTitle(getString(R.string.a101201_menu_2_2));
        helpItems.add(menuItem);
        // プライバシーポリシー
        menuItem = new MenuItem(mainActivity, this, menuIdPrivacyPolicy, view.findViewById(R.id.menu03));
        menuItem.setTitle(getString(R.string.a101201_menu_2_3));
        helpItems.add(menuItem);
        // 退会
        menuItem = new MenuItem(mainActivity, this, menuIdWithdraw, view.findViewById(R.id.menu04));
        menuItem.setTitle(getString(R.string.a101201_menu_2_4));
        // The withdraw entry is created disabled, but it is still added to helpItems like the
        // other entries.
        menuItem.setEnabled(false);
        helpItems.add(menuItem);
        // 利用ガイド取得
        Bundle params = new Bundle();
        params.putString("type", String.valueOf(1));
        // Sent only after rootView and helpItems are assigned, so the 901 result handled in
        // onResult can always add rows to them.
        apiClient.requestWith(901, params);

        // The ad overlay view is bound before showAd is called on the same AdManager instance.
        AdManager.getInstance().bindView(mainActivity, view.findViewById(R.id.imgAdOverlay));
        AdManager.getInstance().showAd(mainActivity);
    }
}
