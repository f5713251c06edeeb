/*
 * Holds one linked point of interest as public fields: rating, ids, name, price text and value,
 * comment count and two coordinate pairs. inchina starts true and recommend starts false.
 */
package ctrip.android.destination.strategy.light.entity;

public class LinkPoiObj {
    public double rating;
    public long  districtid;
    public long  poiId;
    public String name;
    public String image_url;
    public String price_show;
    public int comment_count;
    public double lat;
    public double lng;
    public double gglat;
    public double gglng;
    public double price;
    public boolean overseas;
    public boolean inchina = true;
    public int businessType;
    public int businessId;
    public boolean recommend = false;
}
