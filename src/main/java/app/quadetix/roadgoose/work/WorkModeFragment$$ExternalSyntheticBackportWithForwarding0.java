/*
 * An empty abstract class in the work package, with no members.
 */
package app.quadetix.roadgoose.work;

public abstract class WorkModeFragment$$ExternalSyntheticBackportWithForwarding0 {
}
