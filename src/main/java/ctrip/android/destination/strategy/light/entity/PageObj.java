/*
 * Holds the ids and title of one page link as public fields.
 */
package ctrip.android.destination.strategy.light.entity;

public class PageObj {
    public int id;
    public int gs_districtid;
    public int destination_id;
    public int pageid;
    public int pocketbookid;
    public String title;
}
