/*
 * Parses login, settings and profile replies into static fields that the rest of the app reads.
 * saveLogin and saveSettings rebuild their lists from scratch, but only when the array key is
 * present. saveProfile copies each key with the field's current value as the fallback, so a
 * partial reply updates only the fields it names. convertDate is a standalone helper for reshaping
 * date strings.
 */
package model;

import android.graphics.Bitmap;
import android.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ログイン中の会員の情報 (アプリ全体で共有する static 値). 返信にないキーは今の値のまま.
 * 読む返信キー:
 *  101 ログイン (saveLogin): u_persons_id, pref_list [ {id, name, city_list [ {id, name} ]} ]
 *  102 設定 (saveSettings): menu_list [ {title, key, value, options [ {id, name} ]} ]
 *  201 プロフィール (saveProfile, 202/203 の返信も同じ): u_persons_id, name, self_introduction, sex,
 *      birthday, age, m_prefectures_id, pref, m_citys_id, city, image_url, invitation_code, height,
 *      annual_income, figure_type, use_custom_flag, open_name, open_area, open_age, open_height,
 *      open_annual_income, open_figure_type, open_user_image, email, exchange_password,
 *      pass_person_com_flag, open_current_position, fix_position_flag, gps_gap (単位付き, 例 "300m"),
 *      pt, has_purchased ("1" で購入済み), is_official_mode ("1" で公式), site_url, site_image_url
 * updateUrl と closingUserIds は結果コード 1 / 2 の返信から WebApiClient が入れる.
 */
public class UserSession {
    /**
     * No method here sets this or the coordinates below, so they start as an empty string and 0.0.
     */
    public static String pushNotificationId = "";
    public static double latitude;
    public static double longitude;
    /**
     * saveLogin replaces this list rather than clearing it, so code that kept the old list
     * reference keeps the old prefectures.
     */
    public static List<Region> regions = new ArrayList<>();
    /**
     * Likewise replaced as a whole by saveSettings.
     */
    public static List<MenuOption> menuOptions = new ArrayList<>();
    public static String updateUrl = "";
    public static String closingUserIds = "";
    public static String siteUrl = "";
    public static String imageUrl = "";
    /**
     * Both flags are set only by saveProfile, from "1" strings.
     */
    public static boolean hasPurchased;
    public static boolean isOfficialMode;

    /**
     * プロフィール項目.
     */
    public static class ProfileFields {
        public static String userId = "";
        public static String name = "";
        public static String selfIntroduction = "";
        public static String sex = "";
        public static String birthday = "";
        public static String age = "";
        public static String prefectureId = "";
        public static String prefectureName = "";
        public static String cityId = "";
        public static String cityName = "";
        public static String imageUrl = "";
        /**
         * saveProfile never sets avatar, so it stays null until other code assigns it.
         */
        public static Bitmap avatar;
        public static String invitationCode = "";
        public static String height = "";
        public static String income = "";
        public static String figureType = "";
        public static String customFlag = "";
        public static String openName = "";
        public static String openArea = "";
        public static String openAge = "";
        public static String openHeight = "";
        public static String openIncome = "";
        public static String openFigureType = "";
        public static String openImage = "";
        public static String email = "";
        public static String exchangePassword = "";
        public static String passPersonComFlag = "";
        public static String openCurrentPosition = "";
        public static String fixPositionFlag = "";
        public static String gpsGap = "";
        public static String points = "";
    }

    // 101 ログインの返信
    public static void saveLogin(JSONObject json) {
        // The fallback keeps the old id when the key is absent.
        ProfileFields.userId = json.optString("u_persons_id", ProfileFields.userId);
        JSONArray prefs = json.optJSONArray("pref_list");
        // With no pref_list, regions keep their old contents and only the id may change.
        if (prefs == null) return;
        regions = new ArrayList<>();
        for (int i = 0; i < prefs.length(); i++) {
            JSONObject p = prefs.optJSONObject(i);
            Region pref = new Region();
            // optString without a default gives "" for a missing id or name.
            pref.id = p.optString("id");
            pref.name = p.optString("name");
            // Every prefecture gets a list even when city_list is missing, so cities is never null
            // for parsed regions.
            pref.cities = new ArrayList<>();
            JSONArray cities = p.optJSONArray("city_list");
            // The null check in the loop condition treats a missing city_list as empty.
            for (int j = 0; cities != null && j < cities.length(); j++) {
                Region city = new Region();
                city.id = cities.optJSONObject(j).optString("id");
                city.name = cities.optJSONObject(j).optString("name");
                pref.cities.add(city);
            }
            regions.add(pref);
        }
    }

    // 102 設定の返信
    public static void saveSettings(JSONObject json) {
        JSONArray menus = json.optJSONArray("menu_list");
        if (menus == null) return;
        // Same replace-when-present rule as saveLogin: with no menu_list, menuOptions stays as it
        // was.
        menuOptions = new ArrayList<>();
        for (int i = 0; i < menus.length(); i++) {
            JSONObject m = menus.optJSONObject(i);
            MenuOption option = new MenuOption();
            option.title = m.optString("title");
            option.key = m.optString("key");
            option.value = m.optString("value");
            option.options = new ArrayList<>();
            JSONArray list = m.optJSONArray("options");
            for (int j = 0; list != null && j < list.length(); j++) {
                // Each option becomes (id, name), the (value, label) order that MenuItem expects:
                // the value comes first for selection and the name second for display.
                option.options.add(new Pair<>(list.optJSONObject(j).optString("id"), list.optJSONObject(j).optString("name")));
            }
            menuOptions.add(option);
        }
    }

    // 201 / 202 / 203 プロフィールの返信
    public static void saveProfile(JSONObject json) {
        // Each line falls back to the current value, so a reply lacking a key leaves that field
        // unchanged, while a key that is present overwrites it even when its value is an empty
        // string.
        ProfileFields.userId = json.optString("u_persons_id", ProfileFields.userId);
        ProfileFields.name = json.optString("name", ProfileFields.name);
        ProfileFields.selfIntroduction = json.optString("self_introduction", ProfileFields.selfIntroduction);
        ProfileFields.sex = json.optString("sex", ProfileFields.sex);
        ProfileFields.birthday = json.optString("birthday", ProfileFields.birthday);
        ProfileFields.age = json.optString("age", ProfileFields.age);
        ProfileFields.prefectureId = json.optString("m_prefectures_id", ProfileFields.prefectureId);
        ProfileFields.prefectureName = json.optString("pref", ProfileFields.prefectureName);
        ProfileFields.cityId = json.optString("m_citys_id", ProfileFields.cityId);
        ProfileFields.cityName = json.optString("city", ProfileFields.cityName);
        ProfileFields.imageUrl = json.optString("image_url", ProfileFields.imageUrl);
        ProfileFields.invitationCode = json.optString("invitation_code", ProfileFields.invitationCode);
        ProfileFields.height = json.optString("height", ProfileFields.height);
        ProfileFields.income = json.optString("annual_income", ProfileFields.income);
        ProfileFields.figureType = json.optString("figure_type", ProfileFields.figureType);
        ProfileFields.customFlag = json.optString("use_custom_flag", ProfileFields.customFlag);
        ProfileFields.openName = json.optString("open_name", ProfileFields.openName);
        ProfileFields.openArea = json.optString("open_area", ProfileFields.openArea);
        ProfileFields.openAge = json.optString("open_age", ProfileFields.openAge);
        ProfileFields.openHeight = json.optString("open_height", ProfileFields.openHeight);
        ProfileFields.openIncome = json.optString("open_annual_income", ProfileFields.openIncome);
        ProfileFields.openFigureType = json.optString("open_figure_type", ProfileFields.openFigureType);
        ProfileFields.openImage = json.optString("open_user_image", ProfileFields.openImage);
        ProfileFields.email = json.optString("email", ProfileFields.email);
        ProfileFields.exchangePassword = json.optString("exchange_password", ProfileFields.exchangePassword);
        ProfileFields.passPersonComFlag = json.optString("pass_person_com_flag", ProfileFields.passPersonComFlag);
        ProfileFields.openCurrentPosition = json.optString("open_current_position", ProfileFields.openCurrentPosition);
        ProfileFields.fixPositionFlag = json.optString("fix_position_flag", ProfileFields.fixPositionFlag);
        ProfileFields.gpsGap = json.optString("gps_gap", ProfileFields.gpsGap);
        ProfileFields.points = json.optString("pt", ProfileFields.points);
        // The fallback re-encodes the current flag, so an absent key keeps it: true gives the
        // default "1" and stays true. Any present value other than "1", such as "0" or "true",
        // makes the flag false.
        hasPurchased = "1".equals(json.optString("has_purchased", hasPurchased ? "1" : "0"));
        isOfficialMode = "1".equals(json.optString("is_official_mode", isOfficialMode ? "1" : "0"));
        siteUrl = json.optString("site_url", siteUrl);
        // site_image_url goes into the outer imageUrl, separate from ProfileFields.imageUrl, which
        // comes from image_url.
        imageUrl = json.optString("site_image_url", imageUrl);
    }

    /**
     * 日付文字列の書式を変える. 例: ("1990-04-05", "yyyy-MM-dd", "%04d年%02d月%02d日") は "1990年04月05日".
     * 読めない値はそのまま返す.
     */
    public static String convertDate(String value, String fromPattern, String toFormat) {
        // A fresh Calendar and SimpleDateFormat on each call keep the helper free of shared state.
        Calendar c = Calendar.getInstance();
        try {
            // parse(String) reads from the start of the text and ignores anything after a full
            // match instead of rejecting it.
            c.setTime(new SimpleDateFormat(fromPattern, Locale.JAPAN).parse(value));
        } catch (ParseException e) {
            return value;
        }
        // Calendar.MONTH counts from 0, hence + 1; toFormat must take three integer arguments in
        // year, month, day order.
        return String.format(toFormat, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
