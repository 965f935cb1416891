/*
 * Plain holder for one member's profile; strings default to empty and type to 0, so absent data
 * reads as "".
 */
package model;

/**
 * 会員情報 (PersonCache に u_persons_id で保持する).
 */
public class Person {
    public String personId = "";
    public int type;
    public String name = "";
    public String area = "";
    public String age = "";
    public String favoriteType = "";
    public String job = "";
    public String hobby = "";
    public String selfIntro = "";
    public String imageUrl = "";
}
