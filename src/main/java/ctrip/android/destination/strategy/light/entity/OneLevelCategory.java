/*
 * Holds one top-level catalogue entry with its second-level pages and the district name, share
 * image and book name. It is built either from a JSON object or by copying a response bean, whose
 * page beans become TwoLevelPage objects through TwoLevelPage.parse. Equality is by category_type
 * alone, and StrategyBook's indexOf lookups rely on this.
 */
package ctrip.android.destination.strategy.light.entity;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.destination.repository.remote.models.http.PagesBean;
import ctrip.android.destination.repository.remote.models.http.PocketBookNewTagDtoListBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 目的地旅游口袋一级目录，以及相关的二级目录
 */
public class OneLevelCategory {
    /**
     * 分类名称
     */
    public String catalog_name;

    public String catalog_ename;

    /**
     * 分类的封面图
     */
    public String catalog_imageurl;

    public long category_type;

    public long total_size;

    /**
     * Starts as an empty list. The bean parse fills it in the bean's order, and the StrategyBook
     * constructor then changes each page in place.
     */
    public List<TwoLevelPage> pages = new ArrayList<>();

    public boolean isCurrentSelected = false;

    public String DistrictName;

    public String ShareImageUrl;

    public boolean IsOverSeas;

    public String PocketBookName;

    public static @Nullable
    OneLevelCategory parse(String dataString) {
        OneLevelCategory oneLevelCategory = null;
        if (!TextUtils.isEmpty(dataString)) {
            try {
                oneLevelCategory = JSON.parseObject(dataString, OneLevelCategory.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return oneLevelCategory;
    }

    /**
     * 将数据层中的数据结构，转换成为View层可识别的数据结构
     */
    public static OneLevelCategory parse(PocketBookNewTagDtoListBean pocketBookNewTagDtoListBean, String districtName, String shareImageUrl, String PocketBookName) {
        // Returns null for a null bean. The other three arguments are stored unchanged, so when
        // StrategyBook passes the same response values, every category it builds holds the same
        // district name, share image and book name.
        OneLevelCategory oneLevelCategory = null;
        if (pocketBookNewTagDtoListBean != null) {
            oneLevelCategory = new OneLevelCategory();
            oneLevelCategory.catalog_name = pocketBookNewTagDtoListBean.catalog_name;
            oneLevelCategory.catalog_ename = pocketBookNewTagDtoListBean.catalog_ename;
            oneLevelCategory.catalog_imageurl = pocketBookNewTagDtoListBean.catalog_imageurl;
            oneLevelCategory.category_type = pocketBookNewTagDtoListBean.category_type;
            oneLevelCategory.DistrictName = districtName;
            oneLevelCategory.ShareImageUrl = shareImageUrl;
            oneLevelCategory.PocketBookName = PocketBookName;
            // A null pages list leaves pages as an empty list rather than null.
            if (pocketBookNewTagDtoListBean.pages != null) {
                // A null element adds a null page, because TwoLevelPage.parse returns null for it.
                for (PagesBean pagesBean : pocketBookNewTagDtoListBean.pages) {
                    oneLevelCategory.pages.add(TwoLevelPage.parse(pagesBean));
                }
            }
        }
        return oneLevelCategory;
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (obj instanceof OneLevelCategory) {
            OneLevelCategory oneLevelCategory = (OneLevelCategory) obj;
            // Category types compare as longs, so two categories are equal when category_type
            // matches, even if their names or pages differ.
            return this.category_type == oneLevelCategory.category_type;
        } else {
            return false;
        }
    }
}
