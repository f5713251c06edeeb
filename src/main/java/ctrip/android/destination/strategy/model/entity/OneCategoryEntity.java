/*
 * Serializable holder for one catalog category: its names, image URL, type, overseas flag and the
 * pages it contains.
 */
package ctrip.android.destination.strategy.model.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class OneCategoryEntity implements Serializable {
    public ArrayList<OnePageEntity> pages;
    public int total_size;
    public String catalog_imageurl;
    public String catalog_name;
    public String catalog_ename;
    public boolean IsOverSeas;
    public int category_type;

    public OneCategoryEntity() {
        pages = new ArrayList<>();
    }
}
