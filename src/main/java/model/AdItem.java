/*
 * Adds an image, a redirect link, overlay ids and an int rate to the inherited ad type.
 */
package model;

/**
 * 701 で受け取る広告1件.
 */
public class AdItem extends Ad {
    public String outOverlayImagesId = "";
    public String outOverlaysId = "";
    public int rate;
    public String imageUrl = "";
    public String redirectUrl = "";
}
