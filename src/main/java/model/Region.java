/*
 * One level of a two-level place tree; cities is null unless it is set.
 */
package model;

import java.util.List;

/**
 * 都道府県または市区町村 (101 pref_list / city_list の1件). 市区町村は cities を持たない.
 */
public class Region {
    public String id = "";
    public String name = "";
    public List<Region> cities;
}
