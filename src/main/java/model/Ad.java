/*
 * Base class holding only the ad type string, empty by default, which AdItem extends.
 */
package model;

/**
 * 広告の種別 (701 の ad_type).
 */
public class Ad {
    public String adType = "";
}
