/*
 * Builds the catalogue tree from either a JSON array of OneLevelCategory or a
 * GetNewPocketBookTagResponse, and answers lookups over it. Both parse methods end in the private
 * constructor. It passes every second-level page through transTwoLevelPage and collects the pages
 * into one flat list, in category order. That flat list holds the same page objects as the
 * categories' pages lists, so a change to a page shows in both. Lookups compare pages by id and
 * categories by category_type, through their equals methods.
 */
package ctrip.android.destination.strategy.light.entity;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.destination.repository.remote.models.http.GetNewPocketBookTagResponse;
import ctrip.android.destination.repository.remote.models.http.PocketBookNewTagDtoListBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 攻略口袋
 */
public class StrategyBook {

    /**
     * Replaced by the constructor's argument, so it is null when JSON parsing yields null. The
     * methods below check for that before using it.
     */
    private List<OneLevelCategory> categoryList = new ArrayList<>();

    /**
     * Filled once by the constructor and never reassigned, so getTwoLevelPages never returns null.
     */
    private List<TwoLevelPage> twoLevelPages = new ArrayList<>();

    /**
     * Set only by the response parse. The JSON parse leaves it at 0, which getTotalSize turns into
     * an empty string.
     */
    private int totalSize = 0;

    /**
     * Set only by the response parse. It stays empty after the JSON parse.
     */
    private String downloadUrl = "";


    /**
     * Each page is changed in place by transTwoLevelPage, and that same object goes into
     * twoLevelPages. A null page becomes a null entry in the flat list.
     */
    private StrategyBook(List<OneLevelCategory> categoryList) {
        this.categoryList = categoryList;
        if (categoryList != null) {
            this.twoLevelPages.clear();
            for (OneLevelCategory oneLevelCategory : categoryList) {
                for (TwoLevelPage twoLevelPage : oneLevelCategory.pages) {
                    this.twoLevelPages.add(transTwoLevelPage(twoLevelPage));
                }
            }
        }
    }

    /**
     * For values 1 to 99 it shows totalSize as K: 50 gives (50K). For 100 or more it divides by
     * 1024 and rounds half up to one decimal, so 1536 gives (1.5M) and 100 gives 0.0977, rounded
     * to (0.1M). For zero or negative it gives an empty string.
     */
    public String getTotalSize() {
        String size = "";
        if (totalSize > 0 && totalSize < 100) {
            size = "(" + totalSize + "K)";
        } else if (totalSize >= 100) {
            //这里对小数点位数取1（四舍五入）
            BigDecimal bigDecimal = new BigDecimal(totalSize / 1024.0).setScale(1, BigDecimal.ROUND_HALF_UP);
            size = "(" + bigDecimal.floatValue() + "M)";
        }
        return size;
    }

    /**
     * 对于三级目录和章节的封装
     * <p>
     * 1.如果有主段落信息，则仿造一个虚拟子分类封装主段落数据，插入到最前面，并展开原有的第一个子分类
     * 2.如果没有主段落信息但有子分类信息，则直接展开第一个子分类信息
     *
     * @param twoLevelPageOri 服务器返回的结构
     */
    static TwoLevelPage transTwoLevelPage(TwoLevelPage twoLevelPageOri) {
        // Changes the given page in place and returns that same object, or null for null input.
        // Example: a page with sections S and children [A, B] ends up with children [virtual(S),
        // A, B], with both the virtual child and A set to expand. With no sections but children
        // [A, B], only A is marked. The virtual child shares the page's sections list rather than
        // a copy.
        TwoLevelPage twoLevelPage = twoLevelPageOri;
        if (twoLevelPage != null) {
            if (twoLevelPage.sections != null && twoLevelPage.sections.size() > 0) {
                ThreeLevelChildren threeLevelChildren = new ThreeLevelChildren();
                threeLevelChildren.id = ThreeLevelChildren.VIRTUAL_CHILD_ID;
                threeLevelChildren.needHideGroup = true;
                threeLevelChildren.needExpandChildren = true;
                threeLevelChildren.sections = twoLevelPage.sections;

                if (twoLevelPage.children.size() > 0) {
                    twoLevelPage.children.get(0).needExpandChildren = true;
                }
                twoLevelPage.children.add(0, threeLevelChildren);
            } else if (twoLevelPage.children != null && twoLevelPage.children.size() > 0) {
                twoLevelPage.children.get(0).needExpandChildren = true;
            }
        }
        return twoLevelPage;
    }

    public List<OneLevelCategory> getCategoryList() {
        return categoryList;
    }

    public List<TwoLevelPage> getTwoLevelPages() {
        return twoLevelPages;
    }

    /**
     * 根据类型获取一级目录
     */
    public OneLevelCategory getOneLevelCategoryByCategoryType(int categoryType) {
        // Returns the first category whose category_type matches, or null. The int argument is
        // widened to long for the comparison.
        OneLevelCategory oneLevelCategory = null;
        if (categoryList != null) {
            for (int i = 0; i < categoryList.size(); i++) {
                OneLevelCategory temp = categoryList.get(i);
                if (temp.category_type == categoryType) {
                    oneLevelCategory = temp;
                    break;
                }
            }
        }
        return oneLevelCategory;
    }

    public String getDistrictName() {
        // Reads only the first category. The response parse gives every category the same district
        // name.
        String districtName = null;
        if (getCategoryList() != null && getCategoryList().size() > 0) {
            OneLevelCategory oneLevelCategory = getCategoryList().get(0);
            districtName = oneLevelCategory.DistrictName;
        }
        return districtName;
    }

    public String getStrategyName() {
        String districtName = getDistrictName();
        // Returns null when the district name is empty or missing. Otherwise it appends the fixed
        // suffix to the name.
        return TextUtils.isEmpty(districtName) ? null : districtName + "口袋攻略";
    }

    /**
     * 返回最后一个包含该二级页面的一级目录
     */
    public OneLevelCategory getOneLevelCategoryByTwoLevelPageId(int pageId) {
        // Matches by page id alone and skips null categories and null pages lists. The loop does
        // not stop at a match, so a later category replaces an earlier one.
        OneLevelCategory oneLevelCategory = null;
        if (categoryList != null) {
            for (int i = 0; i < categoryList.size(); i++) {
                OneLevelCategory temp = categoryList.get(i);
                if (temp != null && temp.pages != null) {
                    boolean findListOne = false;
                    for (TwoLevelPage twoLevelPage : temp.pages) {
                        if (twoLevelPage.id == pageId) {
                            findListOne = true;
                            break;
                        }
                    }
                    if (findListOne) {
                        oneLevelCategory = temp;
                    }
                }
            }
        }
        return oneLevelCategory;
    }

    /**
     * 根据类型获取二级目录
     */
    public TwoLevelPage getTwoLevelPageByCategoryType(int categoryType) {
        // Takes the first page of the matching category. It returns null when the category is
        // missing or has no pages.
        OneLevelCategory oneLevelCategory = getOneLevelCategoryByCategoryType(categoryType);
        TwoLevelPage twoLevelPage = null;
        if (oneLevelCategory != null && oneLevelCategory.pages != null && oneLevelCategory.pages.size() > 0) {
            twoLevelPage = oneLevelCategory.pages.get(0);
        }
        return twoLevelPage;
    }

    public int getPagePositionByCategoryType(int categoryType) {
        TwoLevelPage twoLevelPage = getTwoLevelPageByCategoryType(categoryType);
        int position = 0;
        if (twoLevelPage != null && getTwoLevelPages() != null) {
            // indexOf matches by id through TwoLevelPage.equals, so it returns the first flat-list
            // page with that id. When the category or its first page is missing, the result falls
            // back to 0, which looks the same as the first position.
            position = getTwoLevelPages().indexOf(twoLevelPage);
        }
        return position;
    }

    public int getPagePositionTwoLevelPageId(int twoLevelPageId) {
        int position = 0;
        if (getTwoLevelPages() != null) {
            // A probe carrying only the id is enough because pages are equal by id. The result is
            // -1 when no page has that id, unlike the 0 fallbacks of the other lookups.
            position = getTwoLevelPages().indexOf(new TwoLevelPage(twoLevelPageId));
        }
        return position;
    }

    public int getCatalogueGroupPositionByCategoryType(TwoLevelPage twoLevelPage) {
        // Scans every category without stopping, so the last category holding a page with the same
        // id wins. Returns 0 when none matches or the page is null.
        int groupPosition = 0;
        if (twoLevelPage != null && categoryList != null) {
            for (int i = 0; i < categoryList.size(); i++) {
                OneLevelCategory oneLevelCategory = categoryList.get(i);
                if (oneLevelCategory.pages != null) {
                    for (TwoLevelPage page : oneLevelCategory.pages) {
                        if (twoLevelPage.equals(page)) {
                            groupPosition = i;
                        }
                    }
                }
            }
        }
        return groupPosition;
    }

    public int getCatalogueGroupPositionByCategoryType(int categoryType) {
        OneLevelCategory oneLevelCategory = getOneLevelCategoryByCategoryType(categoryType);
        int position = 0;
        if (oneLevelCategory != null && getCategoryList() != null) {
            // indexOf compares category_type through OneLevelCategory.equals, so it finds the
            // first category of that type, which is the one found above. Returns 0 when none
            // matches.
            position = getCategoryList().indexOf(oneLevelCategory);
        }
        return position;
    }

    public int getCatalogueGroupPositionByTwoLevelPageId(int twoLevelPageId) {
        OneLevelCategory oneLevelCategory = getOneLevelCategoryByTwoLevelPageId(twoLevelPageId);
        int position = 0;
        if (oneLevelCategory != null && getCategoryList() != null) {
            // The lookup above returns the last category holding the page. indexOf then returns
            // the first category with that category_type, so the two differ only when types
            // repeat.
            position = getCategoryList().indexOf(oneLevelCategory);
        }
        return position;
    }

    public static @Nullable
    StrategyBook parse(String dataString) {
        // Expects a JSON array of categories. The constructor runs inside the try, so a failure in
        // either parsing or page preparation prints the stack trace and returns null.
        StrategyBook strategyBook = null;
        if (!TextUtils.isEmpty(dataString)) {
            try {
                List<OneLevelCategory> list = JSON.parseArray(dataString, OneLevelCategory.class);
                strategyBook = new StrategyBook(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return strategyBook;
    }

    /**
     * 将数据层中的数据结构，转换成为View层可识别的数据结构
     */
    public static  @Nullable
    StrategyBook parse(GetNewPocketBookTagResponse getNewPocketBookTagResponse) {
        StrategyBook strategyBook = null;
        // Returns null when the response or its list is null or empty. A book built here therefore
        // has at least one entry in categoryList.
        if (!(getNewPocketBookTagResponse == null || getNewPocketBookTagResponse.pocketBookNewTagDtoList == null) && getNewPocketBookTagResponse.pocketBookNewTagDtoList.size() > 0) {
            List<OneLevelCategory> list = new ArrayList<>();
            if (getNewPocketBookTagResponse.pocketBookNewTagDtoList != null) {
                for (PocketBookNewTagDtoListBean pocketBookNewTagDtoListBean : getNewPocketBookTagResponse.pocketBookNewTagDtoList) {
                    // Every category gets the response's district name, share image URL and book
                    // name.
                    list.add(OneLevelCategory.parse(pocketBookNewTagDtoListBean, getNewPocketBookTagResponse.districtName, getNewPocketBookTagResponse.shareImageUrl, getNewPocketBookTagResponse.pocketBookName));
                }
            }
            strategyBook = new StrategyBook(list);
            strategyBook.totalSize = getNewPocketBookTagResponse.totalSize;
            strategyBook.downloadUrl = getNewPocketBookTagResponse.downloadUrl;
        }
        return strategyBook;
    }
}
