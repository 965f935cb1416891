/*
 * Shows the profile settings menu and keeps one entry's status text in step with the server
 * profile. initViews binds four entries and sends request 201. The 201 result saves the profile,
 * refreshes the custom profile entry's text and then sends request 102, whose result saves the
 * settings. Tapping an entry goes to onMenuItemClick, which opens the matching settings fragment.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import work.mintalk.chat.BasicProfileFragment;
import work.mintalk.chat.BaseChatFragment;
import work.mintalk.chat.CustomSettingFragment;
import work.mintalk.chat.ProfileFragment;
import work.mintalk.chat.R;
import work.mintalk.chat.SelfIntroFragment;

import menu.MenuItem;
import menu.MenuItem.MenuItemListener;

import model.UserSession;

/**
 * メニュー
 */
public class MenuFragment extends BaseChatFragment implements MenuItemListener {
    public MenuFragment() {
    }

    /**
     * Constant variables, so they can be case labels in onMenuItemClick; in order they pair each
     * MenuItem with the views menu01 to menu04.
     */
    private final int menuIdBasicProfile = 0;
    private final int menuIdSelfIntro = 1;
    private final int menuIdCustomProfile = 2;
    private final int menuIdReviewSetting = 3;

    /**
     * Null until initViews fills it. The 201 handler loops over it, which works because that
     * request is sent only from initViews, after the list is built.
     */
    List<MenuItem> menuItems = null;

    /**
     * MenuItem クリック
     */
    @Override
    public void onMenuItemClick(MenuItem item) {
        BaseChatFragment fragment = null;

        switch(item.getMenuId()){
            // 基本設定
            case menuIdBasicProfile: {
                // 画面遷移
                fragment = new BasicProfileFragment();
            }
            break;
            // 自己紹介文変更
            case menuIdSelfIntro: {
                // 画面遷移
                fragment = new SelfIntroFragment();
            }
            break;
            // カスタムプロフィール設定
            case menuIdCustomProfile: {
                // 画面遷移
                fragment = new CustomSettingFragment();
            }
            break;
            // 口コミ募集設定
            case menuIdReviewSetting: {
                // 画面遷移
                fragment = new ProfileFragment();
            }
            break;
            default:
                // Unknown ids leave without navigating, so replaceFragment never receives null.
                return;
        }

        // 画面遷移セット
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
        switch(requestId){
            // 設定情報の読み込み
            case 102:
                try{
                    // 設定情報を保存
                    UserSession.saveSettings(json);
                }
                catch(Exception e){
                    e.printStackTrace();
                    Log.e("CHAT", "[Exception] onWebApiSuccess.");
                }
                break;
            // プロフィール
            case 201:
                try{
                    // プロフィール情報を保存
                    UserSession.saveProfile(json);

                    // Only the entry with menuIdCustomProfile gets new text, using the same rule
                    // as initViews: a customFlag of "1" shows カスタム, and any other value shows 公開.
                    for(MenuItem menuItem : menuItems){
                        // カスタムプロフィール設定
                        if(menuIdCustomProfile == menuItem.getMenuId()) {
                            menuItem.setText(UserSession.ProfileFields.customFlag.equals("1") ? "カスタム" : "公開");
                        }
                    }

                    // 設定情報取得
                    apiClient.requestCachedWithLoading(102, false, false);

                }catch(Exception e){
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
    public int getLayoutId() { return R.layout.m300401fragment; }

    @Override
    public void initViews(final View view) {
        // Toolbar セットアップ
        setupToolbar(R.string.app_name, false, false, true, false);

        // メニューアイテム
        menuItems = new ArrayList<>();
        // 基本設定
        MenuItem menuItem = new MenuItem(mainActivity, this, menuIdBasicProfile, view.findViewById(R.id.menu01));
        menuItem.setTitle(getString(R.string.a100401_menu_1));
        menuItems.add(menuItem);
        // 自己紹介文変更
        menuItem = new MenuItem(mainActivity, this, menuIdSelfIntro, view.findViewById(R.id.menu02));
        menuItem.setTitle(getString(R.string.a100401_menu_2));
        menuItems.add(menuItem);
        // カスタムプロフィール設定
        menuItem = new MenuItem(mainActivity, this, menuIdCustomProfile, view.findViewById(R.id.menu03));
        menuItem.setTitle(getString(R.string.a100401_menu_3));
        // customFlag is read from whatever UserSession holds before request 201 returns, and
        // equals is called on it outside any try, so it must not be null here.
        menuItem.setText(UserSession.ProfileFields.customFlag.equals("1") ? "カスタム" : "公開");
        menuItems.add(menuItem);
        // 口コミ募集設定
        menuItem = new MenuItem(mainActivity, this, menuIdReviewSetting, view.findViewById(R.id.menu04));
        menuItem.setTitle(getString(R.string.a100401_menu_4));
        // The review setting entry starts disabled, and nothing in this class enables it.
        menuItem.setEnabled(false);
        menuItems.add(menuItem);

        // APIリクエスト
        apiClient.request(201, false);
    }
}
