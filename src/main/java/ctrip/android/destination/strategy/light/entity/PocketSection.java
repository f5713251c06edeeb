/*
 * Holds one section's id, title, description, photos, page tags, linked attractions, travel date,
 * user and related goods. Only RelatedGoodsList starts as an empty list. photos, pages,
 * attractions and user stay null unless set.
 */
package ctrip.android.destination.strategy.light.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 目的地旅游口袋段落
 */
public class PocketSection {

    public long id;

    /**
     * 该段落的标题
     */
    public String title;

    /**
     * 该段落中包括的子段落内容
     */
    public String description;

    /**
     * 该段落中的图集
     */
    public List<PhotoObj> photos;

    /**
     * 该段落中的标签
     */
    public List<PageObj> pages;

    public List<LinkPoiObj> attractions;

    public String travel_date;

    public UserObj user;

    public List<BusinessGoods> RelatedGoodsList = new ArrayList<>();

    public boolean  poi_map = false;


    /**
     * Prints only the title, so sections with the same title print alike.
     */
    @Override
    public String toString() {
        return "PocketSection{" +
                "title='" + title + '\'' +
                '}';
    }
}
