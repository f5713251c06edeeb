/*
 * Keeps one process-wide copy of the guide the contents screen last opened, so the search and
 * reader screens it starts can read the same category tree and district details without having
 * them passed along. The contents screen fills it through initWithGSStrategyContentsFragmentInit,
 * and reset clears it back to district 0 with empty values. Both writers are synchronized, so two
 * writes never interleave. GSStrategySearchUtil compares this district id with the one being
 * searched to decide whether it can use this tree instead of reading a stored book.
 */
package ctrip.android.destination.strategy.util;

import java.util.ArrayList;

import ctrip.android.destination.strategy.model.entity.OneCategoryEntity;

/**
 * Holds the guide the contents screen has open, for the screens it starts (search, reader).
 */
public class GSStrategyBus {

    /**
     * Where the contents screen was opened from; the shopping and food entries jump to and flash
     * their group, whose category_type is {@code category}.
     */
    public enum StrategyType {
        FROM_OTHERS(0), SHOPPING(5), FOOD(6);

        public final int category;

        StrategyType(int category) {
            this.category = category;
        }

        public boolean isShoppingOrFood() {
            return this == SHOPPING || this == FOOD;
        }

        /**
         * Guides opened for a shopping or food list end without the end-of-guide row.
         */
        public boolean isNotShopFoodListDest() {
            return !isShoppingOrFood();
        }
    }

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns the
     * same object.
     */
    private static final GSStrategyBus INSTANCE = new GSStrategyBus();

    /**
     * Never null: the field starts as an empty list, and the initializer swaps a null argument for
     * a new empty list, so callers can iterate it without checking.
     */
    private ArrayList<OneCategoryEntity> categoryList = new ArrayList<>();
    private int districtId;
    private String districtName = "";
    private String shareImageUrl = "";
    private boolean overSeas;
    private String wikiSize = "";

    public static GSStrategyBus getInstance() {
        return INSTANCE;
    }

    public synchronized void reset() {
        // Passes a null list and empty strings, which leaves an empty category tree under district
        // id 0. A search for district 0 therefore matches this empty tree.
        initWithGSStrategyContentsFragmentInit(null, 0, "", "", "", StrategyType.FROM_OTHERS, false, "", "", "");
    }

    public synchronized void initWithGSStrategyContentsFragmentInit(ArrayList<OneCategoryEntity> categoryList, int districtId,
                                                                    String districtName, String jsonUrl, String shareImageUrl,
                                                                    StrategyType strategyType, boolean overSeas, String districtEname,
                                                                    String districtDetailName, String wikiSize) {
        this.categoryList = categoryList == null ? new ArrayList<OneCategoryEntity>() : categoryList;
        this.districtId = districtId;
        this.districtName = districtName;
        this.shareImageUrl = shareImageUrl;
        this.overSeas = overSeas;
        this.wikiSize = wikiSize;
    }

    public ArrayList<OneCategoryEntity> getCategoryList() {
        return categoryList;
    }

    public int getDistrictId() {
        return districtId;
    }

    public String getDistrictName() {
        return districtName;
    }

    public String getShareImageUrl() {
        return shareImageUrl;
    }

    public boolean isOverSeas() {
        return overSeas;
    }

    /**
     * The guide's download size as the server writes it, e.g. "(2.5M)".
     */
    public String getTotalSize() {
        // A null size passed to the initializer is shown as an empty string here; the other
        // getters return their fields unchanged.
        return wikiSize == null ? "" : wikiSize;
    }
}
