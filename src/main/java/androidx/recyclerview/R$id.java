/*
 * Holds one mutable static int identifier for the item touch helper.
 */
package androidx.recyclerview;

public abstract class R$id {

	public static int item_touch_helper_previous_elevation = 2131296731;

	public R$id() {
	}
}
