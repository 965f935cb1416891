/*
 * Plain holder for one grid entry; latitude and longitude are doubles defaulting to 0, and the
 * other fields are strings defaulting to empty.
 */
package model;

/**
 * 出会い (301) の写真グリッド1件.
 */
public class PersonItem {
    public String id = "";
    public String name = "";
    public String age = "";
    public String distance = "";
    public String selfIntro = "";
    public double latitude;
    public double longitude;
    public String avatarUrl = "";
    public String sexId = "";
    public String pref = "";
}
