/*
 * Builds web page addresses by appending paths and query values to fixed prefixes. The detail
 * constants are format patterns.
 */
package ctrip.android.destination.view.h5;

/**
 * Addresses of the web pages the screens open. The hosts are placeholder names.
 */
public class GSH5Url {

    /** Start of every page address; paths follow it without a leading slash. */
    public static final String urlStart = "https://m.travel.example/";

    /**
     * Each pattern has one %d for the place id, to be filled with String.format; id 123 gives
     * ".../airport/123.html".
     */
    public static final String H5_FLIGHT_DETAIL = urlStart + "webapp/you/place/airport/%d.html";
    public static final String H5_HARBOUR_DETAIL = urlStart + "webapp/you/place/harbour/%d.html";
    public static final String H5_TRAIN_DETAIL = urlStart + "webapp/you/place/trainstation/%d.html";
    public static final String H5_BUS_STATION_DETAIL = urlStart + "webapp/you/place/busstation/%d.html";

    public static String getHotHotelDetailUrl(int districtId, int hotelId, long localDistrictId) {
        return urlStart + "webapp/hotel/hoteldetail/" + hotelId + ".html?districtid=" + districtId
                + "&localdistrictid=" + localDistrictId;
    }

    /**
     * Uses its own host rather than urlStart. A positive third id is added after "#": districtId
     * 2, page 10 and child 5 give ".../new/2/10.html#5". An id of zero or less adds nothing.
     */
    public static String getStrategyDetailUrl(int districtId, int twoLevelPageId, int threeLevelChildrenId) {
        return "https://guide.travel.example/webapp/you/guides/new/" + districtId + "/" + twoLevelPageId + ".html"
                + (threeLevelChildrenId > 0 ? "#" + threeLevelChildrenId : "");
    }
}
