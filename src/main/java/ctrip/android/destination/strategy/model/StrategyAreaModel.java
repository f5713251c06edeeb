/*
 * A plain bean with one private field per property, each read and written through a getter and
 * setter pair so a JSON library can build it and write it back out; it holds no logic of its own.
 */
package ctrip.android.destination.strategy.model;

/**
 * A category of the guide list's left column; cached as JSON under the WIKI_AREA preference.
 */
public class StrategyAreaModel {
    private String name;
    private int id;
    private int total;
    private boolean showRedPoint;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Named with a get prefix although the value is boolean, so bean tools see the property as
     * showRedPoint.
     */
    public boolean getShowRedPoint() {
        return showRedPoint;
    }

    public void setShowRedPoint(boolean showRedPoint) {
        this.showRedPoint = showRedPoint;
    }
}
