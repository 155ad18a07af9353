/*
 * An empty abstract class with no members and no behaviour.
 */
package app.quadetix.roadgoose.drive;

public abstract class MyDrivingFragment$$ExternalSyntheticBackport0 {}
