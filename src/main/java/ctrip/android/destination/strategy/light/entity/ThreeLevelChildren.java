/*
 * Holds one third-level catalogue entry and its sections. transTwoLevelPage also creates a virtual
 * instance, marked with VIRTUAL_CHILD_ID, to carry a page's own sections.
 */
package ctrip.android.destination.strategy.light.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 目的地旅游口袋三级子目录
 */
public class ThreeLevelChildren {

    public final static int VIRTUAL_CHILD_ID = -1111;

    public long id;
    /**
     * 该分类下的标题
     */
    public String title;

    /**
     * 是否隐藏分组；二级目录自身有章节时，为了数据结构的一致性，会新建一个虚拟子目录
     */
    public boolean needHideGroup = false;

    /**
     * 需要主动展开子分页
     */
    public boolean needExpandChildren = false;

    public long RelatedId;

    public long RelatedType;

    /**
     * 该分类下的章节
     */
    public List<FourLevelTotalSection> sections = new ArrayList<>();


    /**
     * True for any entry whose id equals VIRTUAL_CHILD_ID, which transTwoLevelPage gives the child
     * it creates.
     */
    public boolean isVirtualChild() {
        return id == VIRTUAL_CHILD_ID;
    }

    @Override
    public String toString() {
        return "ThreeLevelChildren{" +
                "id='" + id + '\'' +
                "title='" + title + '\'' +
                '}';
    }
}
