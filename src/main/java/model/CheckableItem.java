/*
 * Holds one row label; PickerDialog fills it from a region name.
 */
package model;

/**
 * 選択リスト (CheckableAdapter) の1行.
 */
public class CheckableItem {
    public String label = "";
}
