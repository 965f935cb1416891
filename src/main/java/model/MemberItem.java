/*
 * Plain public fields with empty-string defaults; type is the only int and starts at 0.
 */
package model;

/**
 * 会員リスト (300 / 306) の1件.
 */
public class MemberItem {
    public String personId = "";
    public int type;
    public String name = "";
    public String area = "";
    public String selfIntro = "";
    public String time = "";
    public String regDate = "";
    public String avatarUrl = "";
}
