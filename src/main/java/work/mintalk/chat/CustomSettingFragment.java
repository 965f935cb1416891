/*
 * Edits profile visibility settings as a column of toggle rows. The first toggle, use_custom_flag,
 * shows or hides the llCustomSetting panel, and seven more rows, each keyed by an open_* field,
 * are inflated into llMenuList. Save sends every row's key with its selected value as request 203.
 * Its reply triggers a profile refetch with 201, and that reply is saved into UserSession before
 * the fragment pops itself.
 */
package work.mintalk.chat;

import static menu.MenuItem.InputMode.TOGGLE;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import menu.MenuItem;
import model.UserSession;

public class CustomSettingFragment  extends BaseChatFragment implements MenuItem.MenuItemListener {
    /**
     * Every inflated row shares listMenuId, so onMenuItemClick can tell only the first toggle
     * apart from the rest.
     */
    private final int introMenuId = 0;
    private final int listMenuId = 1;
    /**
     * Filled in initViews before the save button can be tapped. Every entry gets a key, so save
     * sends one parameter per row.
     */
    List<MenuItem> menuItems = null;
    private View customSettingView;

    @Override
    public void onMenuItemClick(MenuItem item) {
        if (item.getMenuId() == introMenuId) {
            // This compares the displayed label, not the option value, so the panel is shown only
            // while the label equals this literal.
            boolean visible = item.getText().equals("カスタム");
            customSettingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode, String message, JSONObject json) {
        super.onResult(requestCode, resultCode, message, json);
        try {
            switch (requestCode) {
                // After the save reply, the profile is fetched again with 201. The session is then
                // updated from that reply before popBackStack is called.
                case 203:
                    apiClient.request(201);
                    break;
                case 201:
                    UserSession.saveProfile(json);
                    getParentFragmentManager().popBackStack();
                    break;
            }
        } catch (Exception e) {
            // A failure while saving the profile is logged, and the screen is not popped.
            e.printStackTrace();
            Log.e("CHAT", "[Exception] onWebApiSuccess.");
        }
    }
    @Override
    public void onFailure(int requestCode, int resultCode, String message) {
        super.onFailure(requestCode, resultCode, message);
    }

    @Override
    public int getLayoutId() {
        return R.layout.m300406fragment;
    }

    @Override
    public void initViews(View view) {
        setupToolbar(R.string.app_name, false, false, true, false);
        customSettingView = view.findViewById(R.id.llCustomSetting);
        // This initial visibility is replaced further down once the first toggle exists and its
        // label can be checked.
        customSettingView.setVisibility(UserSession.ProfileFields.customFlag.equals("1") ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                // Each row adds its key and selected value, for example open_name mapped to "1" or
                // "0".
                for(MenuItem menuItem : menuItems) {
                    params.putString(menuItem.getKey(), menuItem.getSelectedValue());
                }
                apiClient.requestWith(203, params);
            }
        });

        LinearLayout menuListLayout = view.findViewById(R.id.llMenuList);
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        menuItems = new ArrayList<>();
        MenuItem item = new MenuItem(mainActivity, this, introMenuId, view.findViewById(R.id.menu01));
        item.setTitle(getString(R.string.a100406_menu_1));
        item.setKey("use_custom_flag");
        // Each pair is (value sent to the server, label shown). The current selection comes from
        // customFlag.
        List<Pair<String, String>> options = new ArrayList<>();
        options.add(new Pair("0", getString(R.string.a100406_menu_1_1)));
        options.add(new Pair("1", getString(R.string.a100406_menu_1_2)));
        item.setInputMode(TOGGLE);
        item.setOptions(options, UserSession.ProfileFields.customFlag);
        item.setDividerVisible(false);
        menuItems.add(item);

        // The panel starts visible only when the toggle shows the label of the "1" option.
        customSettingView.setVisibility(item.getText().equals(getString(R.string.a100406_menu_1_2)) ? View.VISIBLE : View.GONE);

        // This option list is reused by all seven rows. Its "0" label is the same string
        // ProfileFragment shows for a hidden field.
        options = new ArrayList<>();
        options.add(new Pair("1", getString(R.string.a100406_menu_2_1)));
        options.add(new Pair("0", getString(R.string.a100406_menu_2_2)));
        View v = inflater.inflate(R.layout.m_layout_menu_list_item, null);
        // Adding at the current child count appends, so rows appear in the order they are built.
        menuListLayout.addView(v, menuListLayout.getChildCount());
        item = new MenuItem(mainActivity, this, listMenuId, v);
        item.setTitle(getString(R.string.a100406_menu_2));
        item.setKey("open_name");
        item.setInputMode(TOGGLE);
        item.setOptions(options, UserSession.ProfileFields.openName);
        menuItems.add(item);

        v = inflater.inflate(R.layout.m_layout_menu_list_item, null);
        menuListLayout.addView(v, menuListLayout.getChildCount());
        item = new MenuItem(mainActivity, this, listMenuId, v);
        item.setTitle(getString(R.string.a100406_menu_3));
        item.setKey("open_area");
        item.setInputMode(TOGGLE);
        item.setOptions(options, UserSession.ProfileFields.openArea);
        menuItems.add(item);

        v = inflater.inflate(R.layout.m_layout_menu_list_item, null);
        menuListLayout.addView(v, menuListLayout.getChildCount());
        item = new MenuItem(mainActivity, this, listMenuId, v);
        item.setTitle(getString(R.string.a100406_menu_4));
        item.setKey("open_age");
        item.setInputMode(TOGGLE);
        item.setOptions(options, UserSession.ProfileFields.openAge);
        menuItems.add(item);

        // The height, income and figure-type rows inflate layout_menu_listitem and use literal
        // titles. The other rows use m_layout_menu_list_item with string resources.
        v = inflater.inflate(R.layout.layout_menu_listitem, null);
        menuListLayout.addView(v, menuListLayout.getChildCount());
        item = new MenuItem(mainActivity, this, listMenuId, v);
        item.setTitle("身長");
        item.setKey("open_height");
        item.setInputMode(TOGGLE);
        item.setOptions(options, UserSession.ProfileFields.openHeight);
        menuItems.add(item);

        v = inflater.inflate(R.layout.layout_menu_listitem, null);
        menuListLayout.addView(v, menuListLayout.getChildCount());
        item = new MenuItem(mainActivity, this, listMenuId, v);
        item.setTitle("年収");
        item.setKey("open_annual_income");
        item.setInputMode(TOGGLE);
        item.setOptions(options, UserSession.ProfileFields.openIncome);
        menuItems.add(item);

        v = inflater.inflate(R.layout.layout_menu_listitem, null);
        menuListLayout.addView(v, menuListLayout.getChildCount());
        item = new MenuItem(mainActivity, this, listMenuId, v);
        item.setTitle("体型");
        item.setKey("open_figure_type");
        item.setInputMode(TOGGLE);
        item.setOptions(options, UserSession.ProfileFields.openFigureType);
        menuItems.add(item);

        v = inflater.inflate(R.layout.m_layout_menu_list_item, null);
        menuListLayout.addView(v, menuListLayout.getChildCount());
        item = new MenuItem(mainActivity, this, listMenuId, v);
        item.setTitle(getString(R.string.a100406_menu_8));
        item.setKey("open_user_image");
        item.setInputMode(TOGGLE);
        item.setOptions(options, UserSession.ProfileFields.openImage);
        // The last row hides its divider, as the first toggle does.
        item.setDividerVisible(false);
        menuItems.add(item);
    }
}
