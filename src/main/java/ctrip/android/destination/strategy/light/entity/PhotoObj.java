/*
 * Holds one photo's two URLs, pixel width and height, description, and note and trip id strings.
 */
package ctrip.android.destination.strategy.light.entity;

public class PhotoObj {
    public String image_url;
    public int image_width;
    public int image_height;
    public String description;
    public String origin_image_url;
    public String note_id;
    public String trip_id;
}
