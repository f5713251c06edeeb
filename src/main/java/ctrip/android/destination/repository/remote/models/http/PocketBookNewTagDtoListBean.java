/*
 * One catalogue category with its names, image, numeric type and pages; only pages starts
 * non-null, as an empty list.
 */
package ctrip.android.destination.repository.remote.models.http;

import java.io.Serializable;
import java.util.ArrayList;

public class PocketBookNewTagDtoListBean implements Serializable {
    public String catalog_name;
    public String catalog_ename;
    public String catalog_imageurl;
    public long category_type;
    public ArrayList<PagesBean> pages = new ArrayList<>();
}
