/*
 * Two-step region picker built from AlertDialog lists: show opens the prefecture list, and picking
 * one opens that prefecture's city list. Only a city pick stores both names and forwards the city
 * dialog and index to the caller's listener. Until then getSelectedPrefecture and getSelectedCity
 * keep their last values, or empty strings.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.adapter.CheckableAdapter;
import model.CheckableItem;
import model.Region;
import work.mintalk.chat.R;

/**
 * 地域選択: 都道府県を選び, 続けてその市区町村を選ぶと listener に知らせる.
 */
public class PickerDialog {
    private final Context context;
    private final List<Region> prefectures;
    private final DialogInterface.OnClickListener listener;
    private String selectedPrefecture = "";
    private String selectedCity = "";

    public PickerDialog(Context context, List<Region> prefectures, DialogInterface.OnClickListener listener) {
        this.context = context;
        this.prefectures = prefectures;
        this.listener = listener;
    }

    /**
     * 今の都道府県・市区町村に印を付けて表示する.
     */
    public void show(String prefectureName, String cityName) {
        showList(prefectures, prefectureName, (dialog, which) -> {
            Region prefecture = prefectures.get(which);
            // The chosen prefecture must carry a cities list; UserSession.saveLogin always gives
            // each prefecture one, possibly empty.
            showList(prefecture.cities, cityName, (cityDialog, cityIndex) -> {
                selectedPrefecture = prefecture.name;
                selectedCity = prefecture.cities.get(cityIndex).name;
                // The listener's index counts within this prefecture's cities, not across all
                // regions.
                listener.onClick(cityDialog, cityIndex);
            });
        });
    }

    private void showList(List<Region> regions, String selectedName, DialogInterface.OnClickListener onPick) {
        List<CheckableItem> items = new ArrayList<>();
        CheckableAdapter adapter = new CheckableAdapter(context, R.layout.m_layout_checkable_list_item, items);
        for (int i = 0; i < regions.size(); i++) {
            CheckableItem item = new CheckableItem();
            item.label = regions.get(i).name;
            items.add(item);
            // Rows are matched to selectedName by exact label; when none matches, no position is
            // marked.
            if (item.label.equals(selectedName)) adapter.setSelectedPosition(i);
        }
        new AlertDialog.Builder(context).setAdapter(adapter, onPick).show();
    }

    public String getSelectedPrefecture() { return selectedPrefecture; }

    public String getSelectedCity() { return selectedCity; }
}
