/*
 * Filled by UserSession.saveSettings; options stays null until it is set, unlike the empty-string
 * fields.
 */
package model;

import android.util.Pair;

import java.util.List;

/**
 * 自己紹介画面の選択項目 (102 menu_list の1件). options は (値, 表示名) の組.
 */
public class MenuOption {
    public String title = "";
    public String key = "";
    public List<Pair<String, String>> options;
    public String value = "";
}
