/*
 * Serializable so a list of these can travel in a Bundle to the picture viewer.
 */
package ctrip.android.destination.view.common.bigpicture;

import java.io.Serializable;

/**
 * One picture of the big-picture viewer: its address (http or file) and its description.
 */
public class ImageInfo implements Serializable {
    public String allPath;
    public String desp;
}
