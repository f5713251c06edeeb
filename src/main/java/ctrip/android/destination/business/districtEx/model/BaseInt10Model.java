/*
 * Wraps one int so that a list of district ids serializes as objects with a value field.
 */
package ctrip.android.destination.business.districtEx.model;

import java.io.Serializable;

/**
 * A district id as the guide lists pass it.
 */
public class BaseInt10Model implements Serializable {
    public int value;
}
