/*
 * Plain data for one point shown on a map, filled through the full constructor and read through
 * getters. It is Serializable so it can be passed in intents or bundles. It holds two separate
 * coordinate pairs, a mars pair and a google pair, plus in-China and overseas flags. Only the id,
 * the overseas flag and the coordinates have getters here.
 */
package ctrip.android.destination.view.poi.list.globalmap;

import java.io.Serializable;

import ctrip.android.destination.view.poi.PoiType;

/**
 * One point of interest shown on the map, with its position in both coordinate systems.
 */
public class GlobalPoiEntity implements Serializable {

    private long itemID;
    private String name;
    private PoiType poiType;
    private float rating;
    private int commentCount;
    private int recommend;
    private String priceShow;
    private String imageUrl;
    /**
     * selected and inChina are set by the constructor and have no getter here.
     */
    private boolean selected;
    private boolean inChina;
    private boolean oversea;
    /**
     * The two coordinate pairs are independent fields; nothing here converts one into the other,
     * so a creator must supply both.
     */
    private double marsLat;
    private double marsLon;
    private double googleLat;
    private double googleLon;

    /**
     * Leaves every field at its default: 0, false or null.
     */
    public GlobalPoiEntity() {
    }

    /**
     * Arguments are assigned in the order given. The four coordinates are adjacent doubles, so the
     * compiler cannot catch a swapped latitude and longitude.
     */
    public GlobalPoiEntity(long itemID, String name, PoiType poiType, float rating, int commentCount, int recommend,
                           String priceShow, String imageUrl, boolean selected, boolean inChina, boolean oversea,
                           double marsLat, double marsLon, double googleLat, double googleLon) {
        this.itemID = itemID;
        this.name = name;
        this.poiType = poiType;
        this.rating = rating;
        this.commentCount = commentCount;
        this.recommend = recommend;
        this.priceShow = priceShow;
        this.imageUrl = imageUrl;
        this.selected = selected;
        this.inChina = inChina;
        this.oversea = oversea;
        this.marsLat = marsLat;
        this.marsLon = marsLon;
        this.googleLat = googleLat;
        this.googleLon = googleLon;
    }

    public long getItemID() {
        return itemID;
    }

    public boolean isOversea() {
        return oversea;
    }

    public double getMarsLat() {
        return marsLat;
    }

    public double getMarsLon() {
        return marsLon;
    }

    public double getGoogleLat() {
        return googleLat;
    }

    public double getGoogleLon() {
        return googleLon;
    }
}
