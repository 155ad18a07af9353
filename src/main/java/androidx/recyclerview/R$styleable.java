/*
 * Pairs the int array RecyclerView with static index constants, where each RecyclerView_* value is
 * a position within that array, so the constants and the array must stay aligned whenever either
 * is edited.
 */
package androidx.recyclerview;

public abstract class R$styleable {

	public static int RecyclerView_android_clipToPadding = 1;
	public static int RecyclerView_android_descendantFocusability = 2;
	public static int RecyclerView_android_orientation = 0;
	public static int RecyclerView_fastScrollEnabled = 3;
	public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
	public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
	public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
	public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
	public static int RecyclerView_layoutManager = 8;
	public static int RecyclerView_reverseLayout = 9;
	public static int RecyclerView_spanCount = 10;
	public static int RecyclerView_stackFromEnd = 11;
	/**
	 * There are twelve entries, one for each index from 0 through 11; for example,
	 * RecyclerView_spanCount = 10 reads the eleventh element, so reordering the entries breaks
	 * every index.
	 */
	public static int[] RecyclerView = new int[] {16842948, 16842987, 16842993, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969290, 2130969627, 2130969697, 2130969721};

	public R$styleable() {
	}
}
