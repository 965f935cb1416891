/*
 * Edits the user's basic profile: name, region, sex and birthday. onCreate copies the current
 * values from UserSession.ProfileFields, and initViews lets fragment arguments override sex and
 * invitation code, builds four menu rows and requests the region list with code 101. onResult
 * parses that reply into prefectures, which both the region picker and the save handler read. Save
 * turns the picked prefecture and city names back into ids, requires a non-empty name and sends
 * request 202. The 202 reply is written to the session before the fragment pops itself off the
 * back stack.
 */
package work.mintalk.chat;

import static menu.MenuItem.InputMode.DATETIME;
import static menu.MenuItem.InputMode.KEYBORD;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.PickerDialog;
import menu.MenuItem;
import model.Region;
import model.UserSession;

public class BasicProfileFragment extends BaseChatFragment implements MenuItem.MenuItemListener {
    /**
     * Keyed by the menu id constants below, so the save handler can fetch the name and birthday
     * rows directly.
     */
    SparseArray<MenuItem> menuItems;
    /**
     * These ids are both the SparseArray keys and the ids handed to each MenuItem, which
     * onMenuItemClick compares against.
     */
    private final int nameMenuId = 0;
    private final int regionMenuId = 1;
    private final int sexMenuId = 2;
    private final int birthdayMenuId = 3;
    private String invitationCode = "";
    private String userName = "";
    private String prefectureName = "";
    private String cityName = "";
    /**
     * Save sends these ids. They change only when a name match is found in prefectures, so
     * otherwise the session's ids are sent unchanged.
     */
    private String prefectureId = "0";
    private String cityId = "0";
    private String sex = "1";
    private String birthday = "1980-01-01";

    private boolean hasArguments = false;
    /**
     * Stays empty until the 101 reply is parsed. Until then the picker gets an empty list and save
     * cannot match any names.
     */
    private List<Region> prefectures = new ArrayList<>();
    PickerDialog pickerDialog = null;
    @Override
    public int getLayoutId() {
        return R.layout.m300402fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userName = UserSession.ProfileFields.name;
        prefectureName = UserSession.ProfileFields.prefectureName;
        cityName = UserSession.ProfileFields.cityName;
        prefectureId = UserSession.ProfileFields.prefectureId;
        cityId = UserSession.ProfileFields.cityId;
        sex = UserSession.ProfileFields.sex;
        birthday = UserSession.ProfileFields.birthday;
        invitationCode = UserSession.ProfileFields.invitationCode;
    }

    /**
     * Rebuilds prefectures from pref_list, where each entry holds a city_list. City entries are
     * leaf Regions with null cities. On a JSONException the stack trace is printed and the
     * prefectures parsed so far are kept.
     */
    private void parsePrefectures(JSONObject json) {
        try {
            // A fresh list is made first, so a repeated 101 reply replaces the entries instead of
            // appending duplicates.
            prefectures = new ArrayList<>();
            JSONArray preflist = json.getJSONArray("pref_list");
            for(int i = 0; i < preflist.length(); i++) {
                JSONObject prefJson = preflist.getJSONObject(i);
                Region prefecture = new Region();
                prefecture.id = prefJson.getString("id");
                prefecture.name = prefJson.getString("name");
                prefecture.cities = new ArrayList<>();
                JSONArray citylist = prefJson.getJSONArray("city_list");
                for(int j = 0; j < citylist.length(); j++) {
                    JSONObject cityJson = citylist.getJSONObject(j);
                    Region city = new Region();
                    city.id = cityJson.getString("id");
                    city.name = cityJson.getString("name");
                    city.cities = null;
                    prefecture.cities.add(city);
                }

                // A prefecture is added only after all its cities parse, so one bad city drops
                // that prefecture and every one after it.
                prefectures.add(prefecture);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void onMenuItemClick(MenuItem item) {
        // Only the region row reacts here; taps on the other rows get no action from this method.
        if (item.getMenuId() == regionMenuId) {
            // The dialog is held in a field because the anonymous listener reads the selection
            // back from it.
            pickerDialog = new PickerDialog(mainActivity, prefectures, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only names are stored on pick; the matching ids are looked up when Save is
                    // pressed.
                    prefectureName = pickerDialog.getSelectedPrefecture();
                    cityName = pickerDialog.getSelectedCity();
                    item.setText(prefectureName + " " + cityName);
                }
            });
            pickerDialog.show(prefectureName, cityName);
        }
    }

    @Override
    protected void initViews(View view) {
        setupToolbar(R.string.app_name, false, false, true, false);
        // Missing keys fall back to the current field values, so a bundle carrying only SexID
        // leaves the invitation code as loaded from the session.
        Bundle args = getArguments();
        if(args != null) {
            hasArguments = true;
            sex = args.getString("SexID", sex);
            invitationCode = args.getString("InvitationCode", invitationCode);
        }

        menuItems = new SparseArray<>();

        MenuItem item = new MenuItem(mainActivity, this, nameMenuId, view.findViewById(R.id.menu01));
        item.setTitle(getString(R.string.a100402_menu_1));
        item.setText(userName);
        item.setInputMode(KEYBORD);
        menuItems.put(nameMenuId, item);

        item = new MenuItem(mainActivity, this, regionMenuId, view.findViewById(R.id.menu02));
        item.setTitle(getString(R.string.a100402_menu_2));
        item.setText(prefectureName + " " + cityName);
        menuItems.put(regionMenuId, item);

        item = new MenuItem(mainActivity, this, sexMenuId, view.findViewById(R.id.menu03));
        item.setTitle(getString(R.string.a100402_menu_3));
        // Only "1" shows 男; any other value, including "2" or an empty string, shows 女.
        item.setText(sex.equals("1") ? "男" : "女");
        item.setEditable(false);
        menuItems.put(sexMenuId, item);

        item = new MenuItem(mainActivity, this, birthdayMenuId, view.findViewById(R.id.menu04));
        item.setTitle(getString(R.string.a100402_menu_4));
        item.setText(birthday);
        item.setDividerVisible(false);
        item.setInputMode(DATETIME);
        menuItems.put(birthdayMenuId, item);

        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name and birthday are read from the rows at save time, while the region comes
                // from the fields set by the picker.
                userName = menuItems.get(nameMenuId).getText();
                birthday = menuItems.get(birthdayMenuId).getText();
                // Names are matched to ids here. For example, if prefectureName equals the name of
                // a prefecture with id "13", prefectureId becomes "13" and its cities are searched
                // for cityName. The outer loop does not break, so with duplicate names the last
                // match wins. An unmatched city keeps the earlier cityId.
                for(Region prefecture : prefectures) {
                    if(prefectureName.equals(prefecture.name)) {
                        prefectureId = prefecture.id;
                        for(Region city : prefecture.cities) {
                            if(cityName.equals(city.name)) {
                                cityId = city.id;
                                break;
                            }
                        }
                    }
                }
                // An empty name shows an alert and sends nothing.
                if(userName.isEmpty()) {
                    showAlert("名前を入力してください-");
                } else {
                    Bundle params = new Bundle();
                    // The invitation code is sent only when non-empty, so the server never
                    // receives an empty code.
                    if(!invitationCode.isEmpty()) {
                        params.putString("invitation_code", invitationCode);
                    }
                    params.putString("name", userName);
                    params.putString("m_prefectures_id", prefectureId);
                    params.putString("m_citys_id", cityId);
                    params.putString("sex", sex);
                    params.putString("birthday", birthday);
                    if (!"".equals(UserSession.pushNotificationId)) {
                        params.putString("push_notification_id", UserSession.pushNotificationId);
                    }
                    // The reply arrives in onResult under code 202.
                    apiClient.requestWith(202, params);
                }
            }
        });

        // The region list is fetched on every initViews, and parsePrefectures replaces it each
        // time.
        apiClient.request(101);
    }

    @Override
    public void onResult(int requestCode, int resultCode, String response, JSONObject json) {
        super.onResult(requestCode, resultCode, response, json);
        try {
            switch (requestCode) {
                case 101:
                    parsePrefectures(json);
                    break;
                case 202:
                    // The session is updated before popBackStack is called. If the update throws, the
                    // exception is logged and popBackStack is skipped.
                    UserSession.saveProfile(json);
                    getParentFragmentManager().popBackStack();
                    break;
            }
        } catch (Exception e) {
            // Failures from parsing or from saving the profile are logged, and the screen stays
            // open.
            e.printStackTrace();
            Log.e("CHAT", "[Exception] onWebApiSuccess.");
        }
    }

    @Override
    public void onFailure(int requestCode, int resultCode, String response) {
        super.onFailure(requestCode, resultCode, response);
    }
}
