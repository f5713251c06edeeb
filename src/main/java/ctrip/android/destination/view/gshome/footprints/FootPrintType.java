/*
 * The kinds of footprint as an enum; POCKET_BOOK is the only value.
 */
package ctrip.android.destination.view.gshome.footprints;

/**
 * Kinds of footprint the host records.
 */
public enum FootPrintType {
    POCKET_BOOK
}
