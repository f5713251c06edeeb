/*
 * One page entry of a guide catalogue: id, title, page address and label image; the text fields
 * have no initial value and may be null.
 */
package ctrip.android.destination.repository.remote.models.http;

import java.io.Serializable;

public class PagesBean implements Serializable {
    public int id;
    public String title;
    public String url;
    public String labelImageUrl;
}
