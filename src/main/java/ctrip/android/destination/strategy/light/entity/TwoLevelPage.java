/*
 * Holds one second-level page with its sections and third-level children, built either from a
 * PagesBean or from JSON. The JSON path runs StrategyBook.transTwoLevelPage at once. The PagesBean
 * path leaves that step to the StrategyBook constructor. Equality is by id alone, and
 * StrategyBook's position lookups rely on this.
 */
package ctrip.android.destination.strategy.light.entity;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.destination.repository.remote.models.http.PagesBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 目的地旅游口袋二级页面
 */
public class TwoLevelPage {

    public int RelatedId;
    public int RelatedType;

    public boolean isPageDownload = false;

    public String url = "";

    public int id;

    /**
     * 该页面的标题
     */
    public String title = "";
    /**
     * 该页面的默认标签
     */
    public String labelImageUrl = "";

    /**
     * 该页面对应的攻略章节
     */
    public List<FourLevelTotalSection> sections = new ArrayList<>();

    /**
     * 该页面对应的三级目录
     */
    public List<ThreeLevelChildren> children = new ArrayList<>();

    public TwoLevelPage() {
    }


    /**
     * Builds a probe holding only the id, which is enough for equals-based lookups such as
     * indexOf.
     */
    public TwoLevelPage(int id) {
        this.id = id;
    }

    /**
     * 将数据层中的数据结构，转换成为View层可识别的数据结构
     */
    public static TwoLevelPage parse(PagesBean pagesBean) {
        // Copies only id, title, url and labelImageUrl. sections and children stay empty lists,
        // and a null bean gives null.
        TwoLevelPage twoLevelPage = null;
        if (pagesBean != null) {
            twoLevelPage = new TwoLevelPage();
            twoLevelPage.id = pagesBean.id;
            twoLevelPage.title = pagesBean.title;
            twoLevelPage.url = pagesBean.url;
            twoLevelPage.labelImageUrl = pagesBean.labelImageUrl;
        }
        return twoLevelPage;
    }

    public static @Nullable
    TwoLevelPage parse(String dataString) {
        // Returns the prepared page. For an empty string, or when parsing throws, it prints the
        // stack trace and returns null.
        TwoLevelPage twoLevelPage = null;
        if (!TextUtils.isEmpty(dataString)) {
            try {
                return StrategyBook.transTwoLevelPage(JSON.parseObject(dataString, TwoLevelPage.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return twoLevelPage;
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (obj instanceof TwoLevelPage) {
            TwoLevelPage twoLevelPage = (TwoLevelPage) obj;
            // Two pages with the same id are equal, whatever their other fields hold.
            return this.id == twoLevelPage.id;
        } else {
            return false;
        }
    }
}
