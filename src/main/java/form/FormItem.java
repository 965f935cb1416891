/*
 * One tappable text field that keeps a display text and a submitted value side by side. The
 * constructor wires the view's click to edit(), which branches on the input type set by
 * setInputType, KEYBORD by default. Free text and dates are edited in place, stored through
 * setValue and reported with onFieldChanged. DIALOG hands the item to onFieldSelected, so the
 * caller chooses and calls setValue itself.
 */
package form;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import work.mintalk.chat.MainActivity;

/**
 * 入力欄ひとつ。タップで種類ごとに編集し（KEYBORD: 文字入力、DATETIME: 日付選択）、
 * onFieldChanged を呼ぶ。DIALOG は onFieldSelected だけを呼び、選択は呼び出し側が行う。
 */
public class FormItem {

    public enum InputType {
        KEYBORD,
        DATETIME,
        DIALOG
    }

    public interface FormListener {
        void onFieldSelected(FormItem item);
        void onFieldChanged(FormItem item);
    }

    private final MainActivity activity;
    private final FormListener listener;
    private final int inputId;
    private final TextView view;
    private InputType inputType = InputType.KEYBORD;
    /**
     * text is what the view shows and value is what getSelectedValue reports; KEYBORD and DATETIME
     * set both to the same string, so they differ only after a caller's setValue.
     */
    private String text = "";
    private String value = "";

    public FormItem(MainActivity activity, FormListener listener, int inputId, TextView view) {
        this.activity = activity;
        this.listener = listener;
        this.inputId = inputId;
        this.view = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit();
            }
        });
    }

    public void setInputType(InputType inputType) {
        this.inputType = inputType;
    }

    /**
     * Also updates the view, so every path that changes text keeps the field and the view in step.
     */
    public void setValue(String text, String value) {
        this.text = text;
        this.value = value;
        view.setText(text);
    }

    public String getText() {
        return text;
    }

    public String getSelectedValue() {
        return value;
    }

    public int getInputId() {
        return inputId;
    }

    private void edit() {
        switch (inputType) {
            case KEYBORD:
                // A fresh EditText on each tap, seeded with the current text so editing starts
                // from it.
                final EditText editText = new EditText(activity);
                editText.setText(text);
                new AlertDialog.Builder(activity)
                        .setView(editText)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String input = editText.getText().toString();
                                // Both halves get the typed string; only OK reaches here, so
                                // Cancel changes nothing and notifies no one.
                                setValue(input, input);
                                listener.onFieldChanged(FormItem.this);
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
                break;
            case DATETIME:
                // 表示形式 yyyy年MM月dd日 の値から始める。未設定なら今日
                Calendar calendar = Calendar.getInstance();
                try {
                    // Parsing uses the same pattern the picker writes below, so a date chosen
                    // earlier reopens at that day; empty or other text throws, and the calendar
                    // stays at today.
                    calendar.setTime(new SimpleDateFormat("yyyy年MM月dd日", Locale.JAPAN).parse(text));
                } catch (ParseException e) {
                    // 今日のまま
                }
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(android.widget.DatePicker picker, int year, int month, int day) {
                        // DatePicker months count from 0, hence month + 1, so month 0 is written
                        // as 01, and %02d pads the day the same way.
                        String date = String.format(Locale.JAPAN, "%04d年%02d月%02d日", year, month + 1, day);
                        setValue(date, date);
                        listener.onFieldChanged(FormItem.this);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case DIALOG:
                // Nothing is stored here; the listener must call setValue to change the field.
                listener.onFieldSelected(this);
                break;
        }
    }
}
