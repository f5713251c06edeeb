/*
 * Holds one related goods item as plain public fields. Each string field starts as an empty
 * string, GoodsId, GoodsType and FrontShowType start at 0, and isCollected starts false.
 */
package ctrip.android.destination.strategy.light.entity;

public class BusinessGoods {
    public long GoodsId;
    
    public int GoodsType;

    /**
     * 前端展示的类型
     */
    public int FrontShowType;
    
    /**
     * Starts false and is never changed by code in this class.
     */
    public boolean isCollected = false;
    
    public String CoverImageUrl = "";
    
    public String Url = "";
    
    public String Name = "";
    
    public String ScoreDesc = "";
    
    public String CommentCountDesc = "";
    
    public String PriceDesc = "";
    
    public String RecReason = "";
    
    public String SightLevelDesc = "";
    
    public String GoodsSaleDesc = "";
    
    public String DistrictName = "";
    
    public String TravelPersonCountDesc = "";
    
    public String MslLabel = "";
    
    public String FoodLabel = "";

    /**
     * 景点所属的地理位置名称
     */
    public String LandmarkName = "";
}
