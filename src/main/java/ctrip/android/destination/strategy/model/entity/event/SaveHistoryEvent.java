package ctrip.android.destination.strategy.model.entity.event;

/**
 * Posted on EventBus when a guide's reading history has been saved.
 */
public class SaveHistoryEvent {
    public final int districtId;
    public final int pageId;

    public SaveHistoryEvent(int districtId, int pageId) {
        this.districtId = districtId;
        this.pageId = pageId;
    }
}
