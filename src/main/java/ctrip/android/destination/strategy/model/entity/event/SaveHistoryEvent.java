package ctrip.android.destination.strategy.model.entity.event;

/**
 * Posted on EventBus when a guide's reading history has been saved.
 */
public class SaveHistoryEvent {
}
