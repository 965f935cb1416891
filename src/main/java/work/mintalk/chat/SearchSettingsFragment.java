/*
 * Builds a search-condition form out of MenuItem rows, fills it from the server, and saves it
 * back. initViews creates nine rows in a fixed order, each keyed by a server field name, then
 * issues request 402. The 402 result goes to applyConditions, which writes each field into the row
 * with the same key. The save button gathers every row's value by key into request 403, and the
 * 403 result closes the screen by popping the back stack. Rows keyed keyword and message hold free
 * text, and the others hold a selected option value.
 */
package work.mintalk.chat;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import menu.MenuItem;

/**
 * 検索条件設定
 */
public class SearchSettingsFragment extends BaseChatFragment implements MenuItem.MenuItemListener {

    /**
     * Holds the rows inflated in code (rows three to nine). The first two rows bind views that
     * already exist in the layout.
     */
    LinearLayout menuContainer;

    /**
     * Stays null until initViews runs, and both applyConditions and the save button iterate it. It
     * must therefore be built before the 402 reply or a save tap arrives.
     */
    List<MenuItem> menuItems = null;

    /**
     * 検索条件設定(検索設定画面)
     */
    private void applyConditions(JSONObject response) {
        try {
            // Every field is read before any row is touched, so a missing key throws JSONException
            // into the catch below and no row is updated. The anonymous HashMap subclass captures
            // the response parameter, which works because it is effectively final.
            Map<String, String> items = new HashMap<String, String>() {{
                put("notification_flag", response.getString("notification_flag"));
                put("distance_range", response.getString("distance_range"));
                put("sex", response.getString("sex"));
                put("min_age", response.getString("min_age"));
                put("max_age", response.getString("max_age"));
                put("image_exists", response.getString("image_exists"));
                put("keyword", response.getString("keyword"));
                put("send_message_flag", response.getString("send_message_flag"));
                put("message", response.getString("message"));
            }};

            // Each row's key is looked up among the nine fields read above. For example, the row
            // keyed min_age receives response.min_age.
            for (MenuItem menuItem : menuItems) {
                final String key = menuItem.getKey();
                if (key.equals("keyword") || key.equals("message")) {
                    // A field that arrives as the text "null" is shown as an empty field instead
                    // of that word.
                    menuItem.setText(items.get(key).equals("null") ? "" : items.get(key));
                } else {
                    menuItem.selectValue(items.get(key));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Required by MenuItem.MenuItemListener. Clicks from rows given this fragment as listener are
     * deliberately ignored.
     */
    @Override
    public void onMenuItemClick(MenuItem item) {
    }

    /**
     * API実行時レスポンス
     */
    @Override
    public void onResult(int requestCode, int result, String message, JSONObject response) {
        super.onResult(requestCode, result, message, response);

        switch (requestCode) {
            case 402:// 検索条件設定(検索設定画面)
                try {
                    applyConditions(response);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("CHAT", "[Exception] onWebApiError.");
                }
                break;

            case 403:// 検索条件更新
                try {
                    // A successful save returns to the previous back-stack entry.
                    getParentFragmentManager().popBackStack();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("CHAT", "[Exception] onWebApiError.");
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
        return R.layout.m300901fragment;
    }

    @Override
    public void initViews(View view) {
        setupToolbar(R.string.app_name, false, false, true, false);

        menuContainer = view.findViewById(R.id.llMenuList);
        // The container is emptied so that it holds only the rows appended below.
        menuContainer.removeAllViews();// メニュー一覧を全削除

        // 設定保存ボタン
        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 検索条件更新
                Bundle data = new Bundle();
                // Every row, disabled ones included, contributes one entry under its key. Text
                // rows send their text and the rest send their selected value, so request 403
                // carries the same nine keys that applyConditions reads.
                for (MenuItem menuItem : menuItems) {
                    final String key = menuItem.getKey();
                    if (key.equals("keyword") || key.equals("message")) {
                        data.putString(menuItem.getKey(), menuItem.getText());
                    } else {
                        data.putString(menuItem.getKey(), menuItem.getSelectedValue());
                    }
                }
                apiClient.requestWith(403, data);
            }
        });

        // The inflater is used for the rows that are created with no parent and then appended to
        // menuContainer.
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuItems = new ArrayList<MenuItem>();

        // 通知設定
        MenuItem menuItem1 = new MenuItem(mainActivity, this, 0, view.findViewById(R.id.menu01));
        menuItem1.setTitle(getString(R.string.a100901_menu_1_1));
        menuItem1.setInputMode(MenuItem.InputMode.TOGGLE);
        menuItem1.setKey("notification_flag");
        {
            List<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
            // In each pair, the first element is the value and the second is the label. The
            // default passed to setOptions is always a first element, here param_0.
            items.add(new Pair<String, String>(getString(R.string.a100901_param_0), getString(R.string.a100901_menu_2_2_2)));
            items.add(new Pair<String, String>(getString(R.string.a100901_param_1), getString(R.string.a100901_menu_2_2_1)));
            menuItem1.setOptions(items, getString(R.string.a100901_param_0));
        }
        menuItems.add(menuItem1);

        // 検索距離
        MenuItem menuItem2 = new MenuItem(mainActivity, this, 0, view.findViewById(R.id.menu02));
        menuItem2.setTitle(getString(R.string.a100901_menu_1_2));
        menuItem2.setInputMode(MenuItem.InputMode.DIALOG);
        menuItem2.setKey("distance_range");
        // This row is disabled, yet it is still filled on load and sent on save, because both
        // loops walk every row.
        menuItem2.setEnabled(false);
        {
            List<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
            items.add(new Pair<String, String>("5", "～5km"));// ～5km
            items.add(new Pair<String, String>("10", "～10km"));// ～10km
            items.add(new Pair<String, String>("30", "～30km"));// ～30km
            items.add(new Pair<String, String>("50", "～50km"));// ～50km
            menuItem2.setOptions(items, "5");
        }
        menuItems.add(menuItem2);

        // 検索する性別
        View child3 = inflater.inflate(R.layout.m_layout_menu_list_item, null);
        menuContainer.addView(child3, menuContainer.getChildCount());
        // Passes no listener, unlike rows one, two, eight and nine, which pass this fragment.
        MenuItem menuItem3 = new MenuItem(mainActivity, null, 0, child3);
        menuItem3.setTitle(getString(R.string.a100901_menu_2_4));
        menuItem3.setInputMode(MenuItem.InputMode.TOGGLE);
        menuItem3.setKey("sex");
        {
            List<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
            items.add(new Pair<String, String>(getString(R.string.a100901_param_0), getString(R.string.a100901_menu_non_select)));// 指定なし
            items.add(new Pair<String, String>(getString(R.string.a100901_param_1), getString(R.string.a100901_menu_2_4_1)));
            items.add(new Pair<String, String>(getString(R.string.a100901_param_2), getString(R.string.a100901_menu_2_4_2)));
            menuItem3.setOptions(items, getString(R.string.a100901_param_0));
        }
        menuItems.add(menuItem3);

        // 検索年齢
        List<Pair<String, String>> itemAges = new ArrayList<Pair<String, String>>();
        itemAges.add(new Pair<String, String>(getString(R.string.a100901_param_0), getString(R.string.a100901_menu_non_select)));// 指定なし
        for (int i = 20; i <= 80; i++) {
            itemAges.add(new Pair<String, String>(String.valueOf(i), String.valueOf(i) + " 歳"));
        }
        // 最小年齢
        View child4 = inflater.inflate(R.layout.m_layout_menu_list_item, null);
        menuContainer.addView(child4, menuContainer.getChildCount());
        MenuItem menuItem4 = new MenuItem(mainActivity, null, 0, child4);
        menuItem4.setTitle(getString(R.string.a100901_menu_2_5));
        menuItem4.setInputMode(MenuItem.InputMode.DIALOG);
        menuItem4.setKey("min_age");
        menuItem4.setOptions(itemAges, getString(R.string.a100901_param_0));
        menuItems.add(menuItem4);
        // 最大年齢
        View child5 = inflater.inflate(R.layout.m_layout_menu_list_item, null);
        menuContainer.addView(child5, menuContainer.getChildCount());
        MenuItem menuItem5 = new MenuItem(mainActivity, null, 0, child5);
        menuItem5.setTitle(getString(R.string.a100901_menu_2_6));
        menuItem5.setInputMode(MenuItem.InputMode.DIALOG);
        menuItem5.setKey("max_age");
        menuItem5.setOptions(itemAges, getString(R.string.a100901_param_0));
        menuItems.add(menuItem5);

        // プロフィール画像がある
        View child6 = inflater.inflate(R.layout.m_layout_menu_list_item, null);
        menuContainer.addView(child6, menuContainer.getChildCount());
        MenuItem menuItem6 = new MenuItem(mainActivity, null, 0, child6);
        menuItem6.setTitle(getString(R.string.a100901_menu_2_12));
        menuItem6.setInputMode(MenuItem.InputMode.TOGGLE);
        menuItem6.setKey("image_exists");
        {
            List<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
            items.add(new Pair<String, String>(getString(R.string.a100901_param_0), getString(R.string.a100901_menu_non_select)));// 指定なし
            items.add(new Pair<String, String>(getString(R.string.a100901_param_1), getString(R.string.a100901_menu_2_12_1)));
            items.add(new Pair<String, String>(getString(R.string.a100901_param_2), getString(R.string.a100901_menu_2_12_2)));
            menuItem6.setOptions(items, getString(R.string.a100901_param_0));
        }
        menuItems.add(menuItem6);

        // 気になる単語
        View child7 = inflater.inflate(R.layout.m_layout_menu_list_item, null);
        menuContainer.addView(child7, menuContainer.getChildCount());
        MenuItem menuItem7 = new MenuItem(mainActivity, null, 0, child7);
        menuItem7.setTitle(getString(R.string.a100901_menu_2_13));
        // Text rows start empty and are filled only when the 402 reply arrives.
        menuItem7.setText("");
        menuItem7.setInputMode(MenuItem.InputMode.KEYBORD);
        menuItem7.setKey("keyword");
        menuItems.add(menuItem7);

        // メッセージを送信する
        View child8 = inflater.inflate(R.layout.m_layout_menu_list_item, null);
        menuContainer.addView(child8, menuContainer.getChildCount());
        MenuItem menuItem8 = new MenuItem(mainActivity, this, 0, child8);
        menuItem8.setTitle(getString(R.string.a100901_menu_2_2));
        menuItem8.setInputMode(MenuItem.InputMode.TOGGLE);
        menuItem8.setKey("send_message_flag");
        {
            List<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
            items.add(new Pair<String, String>(getString(R.string.a100901_param_0), getString(R.string.a100901_menu_2_2_1)));
            items.add(new Pair<String, String>(getString(R.string.a100901_param_1), getString(R.string.a100901_menu_2_2_2)));
            menuItem8.setOptions(items, getString(R.string.a100901_param_0));
        }
        menuItems.add(menuItem8);

        // 送信するメッセージ
        View child9 = inflater.inflate(R.layout.m_layout_menu_list_item, null);
        menuContainer.addView(child9, menuContainer.getChildCount());
        MenuItem menuItem9 = new MenuItem(mainActivity, this, 0, child9);
        menuItem9.setTitle(getString(R.string.a100901_menu_2_3));
        menuItem9.setText("");
        menuItem9.setInputMode(MenuItem.InputMode.KEYBORD);
        menuItem9.setKey("message");
        // This row is disabled like the distance row, but its text is still loaded and saved with
        // the rest.
        menuItem9.setEnabled(false);
        menuItems.add(menuItem9);

        // 設定画面表示
        apiClient.request(402);
    }
}
