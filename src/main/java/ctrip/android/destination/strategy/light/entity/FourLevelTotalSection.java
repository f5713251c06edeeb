/*
 * Holds one titled section with its PocketSection subsections, an introduction, a cover image and
 * a redirect URL. Of these, only subsections starts non-null, as an empty list.
 */
package ctrip.android.destination.strategy.light.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 目的地旅游口袋四级段落
 *
 */
public class FourLevelTotalSection {

    /**
     * 该段落的标题
     */
    public String Title;

    /**
     * 该段落中包括的子段落
     */
    public List<PocketSection> subsections = new ArrayList<>();

    public String Introduce;

    public String CoverImageUrl;

    public String RedirectUrl;

    /**
     * Prints only Title, so two sections with the same title print alike.
     */
    @Override
    public String toString() {
        return "FourLevelTotalSection{" +
                "Title='" + Title + '\'' +
                '}';
    }
}
