/*
 * Each kind of point of interest carries the Chinese label that the detail screen shows for it.
 */
package ctrip.android.destination.view.poi;

/**
 * Kinds of point of interest, with the name the POI screen shows.
 */
public enum PoiType {
    RESTAURANT("餐厅"),
    SIGHT("景点"),
    DEST("目的地"),
    SHOPPING("购物"),
    FUNNY("娱乐"),
    AIRPORT("机场"),
    SHIP("港口"),
    TRAIN("火车站"),
    BUS("汽车站"),
    HOTEL("酒店");

    /**
     * Set once per constant and returned unchanged by getLabel.
     */
    private final String label;

    PoiType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
