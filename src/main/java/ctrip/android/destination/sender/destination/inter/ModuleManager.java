/*
 * Holds one StrategySender for the whole process; getCyWiki always returns that same instance.
 */
package ctrip.android.destination.sender.destination.inter;

/**
 * Entry to the module's senders.
 */
public class ModuleManager {

    private static final StrategySender CY_WIKI = new StrategySender();

    public static StrategySender getCyWiki() {
        return CY_WIKI;
    }
}
