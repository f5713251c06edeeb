/*
 * Holds a user's numeric id and name as public fields.
 */
package ctrip.android.destination.strategy.light.entity;

public class UserObj {
    public long id;
    public String name;
}
