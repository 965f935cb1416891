/*
 * One menu row whose tap is routed by its input mode: KEYBORD and DATETIME edit the value text in
 * a dialog, TOGGLE steps to the next option, DIALOG lists option labels, and a row with no mode
 * only reports the tap. Options are (value, label) pairs, and selectValue keeps the value while
 * showing the matching label. Every change ends in notifyListener, and disabled or read-only rows
 * ignore taps.
 */
package menu;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import work.mintalk.chat.R;

/**
 * メニュー1行 (タイトル, 値, 区切り線). タップで入力種別ごとに値を変更し, リスナーに知らせる.
 */
public class MenuItem {
    public enum InputMode { KEYBORD, DATETIME, TOGGLE, DIALOG }

    public interface MenuItemListener {
        void onMenuItemClick(MenuItem item);
    }

    private final Context context;
    private final MenuItemListener listener;
    private final int menuId;
    private final View row;
    private final TextView titleView;
    private final TextView valueView;
    /**
     * A null mode means no editing: such a row only reports taps.
     */
    private InputMode inputMode = null;
    private List<Pair<String, String>> options = new ArrayList<>();
    /**
     * May hold a value that is not among the options; indexOfValue then gives -1.
     */
    private String selectedValue = null;
    private String key = null;
    /**
     * enabled changes the row's alpha and blocks taps, while editable only blocks taps.
     */
    private boolean enabled = true;
    private boolean editable = true;

    public MenuItem(Context context, MenuItemListener listener, int menuId, View row) {
        this.context = context;
        this.listener = listener;
        this.menuId = menuId;
        this.row = row;
        titleView = row.findViewById(R.id.tvMenuTitle);
        valueView = row.findViewById(R.id.tvMenuValue);
        row.setOnClickListener(v -> onTap());
    }

    private void onTap() {
        // 無効・読み取り専用の行はタップを無視する
        if (!enabled || !editable) return;
        if (inputMode == InputMode.KEYBORD) {
            final EditText input = new EditText(context);
            input.setText(getText());
            new AlertDialog.Builder(context).setTitle(getTitle()).setView(input)
                    .setPositiveButton("OK", (d, w) -> { setText(input.getText().toString()); notifyListener(); })
                    .setNegativeButton("キャンセル", null).show();
        } else if (inputMode == InputMode.DATETIME) {
            // Uses yyyy-MM-dd, unlike FormItem's Japanese pattern, so the text must already be in
            // this form to reopen at its date; otherwise the picker starts at today.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            final Calendar date = Calendar.getInstance();
            try {
                date.setTime(format.parse(getText()));
            } catch (ParseException e) {
                // 日付でなければ今日から選ぶ
            }
            new DatePickerDialog(context, (v, y, m, d) -> {
                // The picker's 0-based month goes straight into Calendar.set, which also counts
                // months from 0, so no shift is needed.
                date.set(y, m, d);
                setText(format.format(date.getTime()));
                notifyListener();
            }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
        } else if (inputMode == InputMode.TOGGLE) {
            // With options [("0","Off"),("1","On")] and "1" selected, (1 + 1) % 2 = 0, so the
            // value becomes "0" and the row shows Off; an unknown value gives (-1 + 1) % 2 = 0,
            // the first option. With empty options the modulo divides by zero, so TOGGLE rows need
            // at least one option.
            selectValue(options.get((indexOfValue() + 1) % options.size()).first);
            notifyListener();
        } else if (inputMode == InputMode.DIALOG) {
            String[] labels = new String[options.size()];
            // The dialog shows each pair's second half, the label, and the tapped index maps back
            // to the first half, the value.
            for (int i = 0; i < labels.length; i++) labels[i] = options.get(i).second;
            new AlertDialog.Builder(context).setTitle(getTitle())
                    .setItems(labels, (d, which) -> { selectValue(options.get(which).first); notifyListener(); }).show();
        } else {
            notifyListener();
        }
    }

    private void notifyListener() {
        // The listener may be null; changes are then stored but reported to no one.
        if (listener != null) listener.onMenuItemClick(this);
    }

    private int indexOfValue() {
        for (int i = 0; i < options.size(); i++) {
            // Matches by value with equals; a null selectedValue never matches, so the result is
            // -1.
            if (options.get(i).first.equals(selectedValue)) return i;
        }
        return -1;
    }

    public int getMenuId() { return menuId; }

    public void setTitle(String title) { titleView.setText(title); }

    public String getTitle() { return titleView.getText().toString(); }

    public void setText(String text) { valueView.setText(text); }

    public String getText() { return valueView.getText().toString(); }

    public void setKey(String key) { this.key = key; }

    public String getKey() { return key; }

    public void setInputMode(InputMode inputMode) { this.inputMode = inputMode; }

    public void setDividerVisible(boolean visible) {
        row.findViewById(R.id.vMenuDivider).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** 選択肢 (値, 表示名) と選択中の値. */
    public void setOptions(List<Pair<String, String>> options, String value) {
        this.options = options;
        // Runs after options is replaced, so the shown label comes from the new list.
        selectValue(value);
    }

    /** 選択肢にない値は保持するだけで表示は変えない. */
    public void selectValue(String value) {
        selectedValue = value;
        int index = indexOfValue();
        if (index >= 0) setText(options.get(index).second);
    }

    public String getSelectedValue() { return selectedValue; }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // An alpha of 0.4 greys out a disabled row, and full opacity restores it.
        row.setAlpha(enabled ? 1f : 0.4f);
    }

    public void setEditable(boolean editable) { this.editable = editable; }
}
