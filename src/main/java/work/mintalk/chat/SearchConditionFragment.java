/*
 * Builds a search form of seven MenuItem rows (sort, sex, minimum and maximum age, distance range,
 * image presence, keyword), each with a key used both when sending and when loading. initViews
 * adds the rows in order to menuItems and to the menu container, then requests 400. Its result
 * goes through applyConditions, which sets every row from the returned JSON. The search button
 * gathers each row's key and value into a Bundle and sends 401. A 401 success caches the response
 * under 400, sets the "search" fragment result that PersonListFragment listens for, and pops back.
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

public class SearchConditionFragment extends BaseChatFragment implements MenuItem.MenuItemListener {

    /**
     * Stays null until initViews builds the rows; the search button and applyConditions both
     * iterate it, and both run only after initViews has filled it.
     */
    List<MenuItem> menuItems = null;
    LinearLayout menuContainer;

    /**
     * Passed to MenuItem as the menu id; several rows share menuTypeList, so rows here are told
     * apart by key, not by id.
     */
    private final int menuTypeSort = 0;
    private final int menuTypeList = 1;
    private final int menuTypeKeyword = 2;

    // ↓ ↓ ↓ 各種イベント設定 ↓ ↓ ↓
    @Override
    public int getLayoutId() {
        return R.layout.m160400fragment;
    }

    @Override
    public void initViews(View v) {
        setupToolbar(R.string.app_name, false, false, true, false);

		// メニュー項目クリアする
		menuContainer = v.findViewById(R.id.llMenuList);
		// Clearing first keeps rows from an earlier initViews from piling up, since menuList below
		// is this same llMenuList view and rows are appended to it.
		menuContainer.removeAllViews();

		// 検索ボタン
		v.findViewById(R.id.btnSearch)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Bundle bundle = new Bundle();
						// Every row adds one entry, so the request carries all seven keys,
						// including rows left at their defaults.
						for (MenuItem item : menuItems) {
							String key;
							String value;
							if (item.getKey()
									.equals("keyword")) {
								key = item.getKey();
								value = item.getText();
							} else {
								key = item.getKey();
								value = item.getSelectedValue();
							}
							bundle.putString(key, value);
						}

						// The 401 result is handled in onResult, which closes this screen only on
						// success.
						apiClient.requestWith(401, bundle);
					}
				});

		LinearLayout menuList = v.findViewById(R.id.llMenuList);
		LayoutInflater inflater = (LayoutInflater)mainActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vListMenu;

		menuItems = new ArrayList<>();

		// ソート設定
		MenuItem menuItem01 = new MenuItem(mainActivity, null, menuTypeSort,
						v.findViewById(R.id.menu01));
		List<Pair<String,String>> list01 = new ArrayList<>();
		list01.add(new Pair<String, String>("1", "距離が近い順"));
		list01.add(new Pair<String, String>("2", "最新ログイン順"));
		list01.add(new Pair<String, String>("3", "新メンバー順(登録日)"));
		menuItem01.setOptions(list01, "0");
		menuItem01.setTitle("ソート");
		menuItem01.setInputMode(MenuItem.InputMode.TOGGLE);
		menuItem01.setDividerVisible(false);
		menuItem01.setKey("sort_type");
		// Rows are added at indices 0 to 6 in sequence, each index equal to the list's size at
		// that moment; ArrayList.add(index, e) throws when the index exceeds the size, so
		// reordering these calls would fail.
		menuItems.add(0, menuItem01);

		// ユーザーの性別、
		// 最小年齢、
		// 最大年齢
		// 画像有無
		vListMenu = inflater.inflate(R.layout.m_layout_menu_list_item, null);
		// Inserting at getChildCount appends, so rows appear on screen in the order they are
		// built.
		menuList.addView(vListMenu, menuList.getChildCount());

		MenuItem menuItemGender = new MenuItem(mainActivity, null, menuTypeList, vListMenu);
		menuItemGender.setTitle("性別");
		menuItemGender.setInputMode(MenuItem.InputMode.TOGGLE);
		menuItemGender.setKey("sex");
		List<Pair<String,String>> listGender = new ArrayList<>();
		listGender.add(new Pair("0", "指定しない"));
		listGender.add(new Pair("1", "男性"));
		listGender.add(new Pair("2", "女性"));
		menuItemGender.setOptions(listGender, "0");
		menuItems.add(1, menuItemGender);

		// One shared list backs both age rows: "0" for no limit plus 20 to 80, 62 entries in all.
		List<Pair<String,String>> listAge = new ArrayList<>();
		listAge.add(new Pair("0", "指定しない"));
		final int maxAge = 80;
		// maxAge is inclusive, so the last option is ("80", "80 歳").
		for (int i = 20; i <= maxAge; i++) {
			listAge.add(new Pair(String.valueOf(i), String.valueOf(i) + " 歳"));
		}

		vListMenu = inflater.inflate(R.layout.m_layout_menu_list_item, null);
		menuList.addView(vListMenu, menuList.getChildCount());

		MenuItem menuItemMinAge = new MenuItem(mainActivity, null, menuTypeList, vListMenu);
		menuItemMinAge.setTitle("最低年齢");
		menuItemMinAge.setInputMode(MenuItem.InputMode.DIALOG);
		menuItemMinAge.setKey("min_age");
		menuItemMinAge.setOptions(listAge, "指定しない");
		menuItems.add(2, menuItemMinAge);

		vListMenu = inflater.inflate(R.layout.m_layout_menu_list_item, null);
		menuList.addView(vListMenu, menuList.getChildCount());

		MenuItem menuItemMaxAge = new MenuItem(mainActivity, null, menuTypeList, vListMenu);
		menuItemMaxAge.setTitle("最高年齢");
		menuItemMaxAge.setText("指定しない");
		menuItemMaxAge.setInputMode(MenuItem.InputMode.DIALOG);
		menuItemMaxAge.setKey("max_age");
		menuItemMaxAge.setOptions(listAge, "指定しない");
		menuItems.add(3, menuItemMaxAge);

		vListMenu = inflater.inflate(R.layout.m_layout_menu_list_item, null);
		menuList.addView(vListMenu, menuList.getChildCount());

		MenuItem menuItemDistance = new MenuItem(mainActivity, null, menuTypeList, vListMenu);
		menuItemDistance.setTitle("検索範囲");
		menuItemDistance.setInputMode(MenuItem.InputMode.DIALOG);
		menuItemDistance.setKey("distance_range");
		List<Pair<String,String>> listDistance = new ArrayList<>();
		listDistance.add(new Pair("0", "指定しない"));
		// Distance values are kilometre counts as strings; "0" means no range, its label 指定しない
		// meaning "not specified".
		listDistance.add(new Pair("5", "～5km"));
		listDistance.add(new Pair("10", "～10km"));
		listDistance.add(new Pair("30", "～30km"));
		listDistance.add(new Pair("50", "～50km"));
		listDistance.add(new Pair("100", "～100km"));
		menuItemDistance.setOptions(listDistance, "0");
		menuItems.add(4, menuItemDistance);

		vListMenu = inflater.inflate(R.layout.m_layout_menu_list_item, null);
		menuList.addView(vListMenu, menuList.getChildCount());

		MenuItem menuItemImage = new MenuItem(mainActivity, null, menuTypeList, vListMenu);
		menuItemImage.setTitle("画像");
		menuItemImage.setInputMode(MenuItem.InputMode.TOGGLE);
		menuItemImage.setKey("image_exists");
		List<Pair<String,String>> listImage = new ArrayList<>();
		listImage.add(new Pair("0", "指定しない"));
		listImage.add(new Pair("1", "画像あり"));
		listImage.add(new Pair("2", "画像無し"));
		menuItemImage.setOptions(listImage, "0");
		menuItems.add(5, menuItemImage);

		// The keyword row has type KEYBORD. Its value is read with getText, not getSelectedValue, both
		// when sending and when applying conditions.
		View vListMenu2 = inflater.inflate(R.layout.m_layout_menu_list_item, null);
		menuList.addView(vListMenu2, menuList.getChildCount());

		MenuItem menuItemKeyword = new MenuItem(mainActivity, null, menuTypeKeyword, vListMenu2);
		menuItemKeyword.setTitle("キーワード検索");
		menuItemKeyword.setText("");
		menuItemKeyword.setInputMode(MenuItem.InputMode.KEYBORD);
		menuItemKeyword.setKey("keyword");
		menuItemKeyword.setDividerVisible(false);
		menuItems.add(6, menuItemKeyword);

        // 検索条件の取得
        apiClient.request(400, true);
    }

	/**
	 * Required by MenuItem.MenuItemListener; nothing happens here.
	 */
	@Override
	public void onMenuItemClick(MenuItem item) {

	}

    /**
     * ダイアログ選択肢変更
     * @param json 返却されたJSONデータ
     */
	private void applyConditions(JSONObject json) {
		try {
			// Every getString runs while the map is built, so one missing key throws JSONException
			// before any row changes, and the catch below leaves the whole form as it was.
			Map<String,String> map = new HashMap<String, String>() {
				{
					put("distance_range", json.getString("distance_range"));
					put("sex", json.getString("sex"));
					put("min_age", json.getString("min_age"));
					put("max_age", json.getString("max_age"));
					put("image_exists", json.getString("image_exists"));
					put("keyword", json.getString("keyword"));
					put("sort_type", json.getString("sort_type"));
				}
			};

			for (MenuItem item : menuItems) {
				if (item.getKey().equals("keyword")) {
					String key = item.getKey();
					// A JSON null comes back from getString as the text "null", which is shown as
					// an empty field; a keyword that is literally "null" is cleared the same way.
					item.setText(map.get(key).equals("null") ? "" : map.get(key));
				} else {
					// Each other row receives its saved value string, e.g. "30" for a 30 km range.
					item.selectValue(map.get(item.getKey()));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ↓ ↓ ↓ 各種イベント処理 ↓ ↓ ↓
    /**
	 * 成功
	 * @param responseStatus
	 * @param message
	 * @param json 返却されたJSONデータ
	 */
	@Override
	public void onResult(int method, int responseStatus, String message, JSONObject json) {
		super.onResult(method, responseStatus, message, json);
		switch (method) {
            case 400:
                try {
                    applyConditions(json);
                } catch (Exception e) {
				    e.printStackTrace();
				    Log.e("CHAT", "[Exception] onWebApiSuccess.");
				}
				break;
			case 401:
				try {
					// The search response is stored as the cached answer for method 400, the
					// request this screen makes in initViews.
					apiClient.saveCache(400, json);
					// The result is set before popBackStack; the fragment result API holds it
					// until PersonListFragment's listener is started again, where it clears that
					// fragment's 301 cache.
					getParentFragmentManager().setFragmentResult("search", new Bundle());
					getParentFragmentManager().popBackStack();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("CHAT", "[Exception] onWebApiSuccess.");
				}
				break;
		}
	}

	@Override
	public void onFailure(int method, int responseStatus, String message) {
		// Failures of 400 or 401 get only the base class handling, so a failed search leaves this
		// screen open.
		super.onFailure(method, responseStatus, message);
	}
}
