/*
 * Serializable page within a category, holding its index, id, title and parent sections.
 */
package ctrip.android.destination.strategy.model.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class OnePageEntity implements Serializable {
    public int index;
    public int category_type;
    public String catalog_name;
    public int onePageId;
    // onepage title
    public String title;
    public ArrayList<OnePageItemParentEntity> children;

    public OnePageEntity() {
        // Starts empty rather than null, so sections can be added directly.
        children = new ArrayList<>();
    }
}
