/*
 * Holds one mutable static int identifier, view_tree_lifecycle_owner, for lookup.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {

	public static int view_tree_lifecycle_owner = 2131297448;

	public R$id() {
	}
}
