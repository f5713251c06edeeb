/*
 * Serializable section on a page that stores its child sections as JSON array text and parses them
 * on every call; other fields hold expand state, search score and position.
 */
package ctrip.android.destination.strategy.model.entity;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class OnePageItemParentEntity implements Serializable {
    public int onePageItemParentSectionId;
    public String title;

    public String onePageItemChildSections;
    public boolean isExpand = false;//默认不展开
    public int searchScore = 0;//默认为0
    public int parentPageIndex = 0;//默认为0
    public int childPosition = 0;//默认为0
    public JSONArray getOnePageItemChildSections(){
        JSONArray array;
        try {
            array =  new JSONArray(onePageItemChildSections);
        } catch (JSONException e) {
            e.printStackTrace();
            array=  new JSONArray();
        }
        return array;
    }

}
