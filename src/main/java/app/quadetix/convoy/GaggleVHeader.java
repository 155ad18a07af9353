/*
 * Builds a static avatar cluster for up to nine gaggle members laid out in a V with the first
 * member at the apex. build() places one lettered circle per member using slot() for its position,
 * color() for a fill picked from the member id, and letter() for the label. The whole cluster is
 * exposed to accessibility as one view whose description lists the member names.
 */
package app.quadetix.convoy;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.quadetix.roadgoose.RoadgooseMotion;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/// V-shaped cluster of gaggle member avatars.
public abstract class GaggleVHeader
{
  /**
   * Palette indexed by color(); its size sets the modulus.
   */
  public static final int[] COLORS = {0xFF7A3FD1, 0xFFE07A1F, 0xFF2F6FD6, 0xFF3A9A4A,
                                      0xFFC8185F, 0xFFF5B740};

  /// V-slot offsets: {dx units, dy units}, apex centered.
  public static int[] slot(int index)
  {
    // Odd indices go left and even indices right, one row deeper per pair: 1 gives {-1,1}, 2 gives
    // {1,1}, 3 gives {-2,2}, 4 gives {2,2}. Zero and negative indices sit at the apex.
    if (index <= 0) return new int[]{0, 0};
    int depth = (index + 1) / 2;
    return new int[]{(index % 2 == 1) ? -depth : depth, depth};
  }

  /**
   * Sums the UTF-16 chars so an id always maps to the same color; for example "ab" is 97+98=195,
   * and 195 % 6 = 3 picks the green entry. An empty id sums to 0 and gets the first color.
   */
  public static int color(String id)
  {
    int sum = 0;
    for (int i = 0; i < id.length(); i++) sum += id.charAt(i);
    return COLORS[sum % COLORS.length];
  }

  public static String letter(String name)
  {
    String trimmed = name.trim();
    if (trimmed.isEmpty()) return "?";
    return trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).toUpperCase();
  }

  /// Build the cluster view (40dp circles, 28dp x-steps, 22dp y-steps, <=9, clip visible).
  /// Members in {@code animateIds} fade and slide in; reduce-motion skips the animation.
  public static View build(Context context, JSONArray gaggle, Set<String> animateIds)
  {
    float density = context.getResources().getDisplayMetrics().density;
    // Nine members fill 4 rows below the apex; here count 9 gives depth 5, so the minimum height
    // is (5*22+44)=154dp.
    int count = Math.min(gaggle.length(), 9);
    int depth = (count + 1) / 2;

    FrameLayout root = new FrameLayout(context);
    root.setClipChildren(false);
    root.setMinimumHeight((int) ((Math.max(depth, 1) * 22 + 44) * density));

    boolean reduceMotion = RoadgooseMotion.reduceMotion(context);
    StringBuilder labels = new StringBuilder();
    for (int i = 0; i < count; ++i)
    {
      JSONObject member = gaggle.optJSONObject(i);
      // A skipped entry still uses up its index, leaving its V slot empty.
      if (member == null) continue;

      String nodeId = member.optString("node_id");
      String name = member.optString("name").trim();
      if (labels.length() > 0) labels.append(", ");
      labels.append(name);

      TextView token = new TextView(context);
      token.setText(letter(name));
      token.setTextColor(0xFFFFFFFF);
      token.setTextSize(16);
      token.setTypeface(Typeface.DEFAULT_BOLD);
      token.setGravity(Gravity.CENTER);

      GradientDrawable circle = new GradientDrawable();
      circle.setShape(GradientDrawable.OVAL);
      circle.setColor(color(nodeId));
      circle.setStroke((int) (3 * density), 0xFFFFFFFF);
      token.setBackground(circle);
      // Tokens are hidden from accessibility so the root's joined name list is read once instead
      // of each letter.
      token.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

      int[] offset = slot(i);
      int size = (int) (40 * density);
      // Horizontal gravity centers every token; the V spread comes from translationX, while rows
      // come from the top margin of 12dp plus 22dp per level.
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      int yOffset = (int) ((12 + offset[1] * 22) * density);
      lp.topMargin = yOffset;
      root.addView(token, lp);
      float xOffset = offset[0] * 28 * density;
      token.setTranslationX(xOffset);

      if (!reduceMotion && animateIds.contains(nodeId))
      {
        token.setAlpha(0f);
        // Starts 160dp to the right and 40dp higher, invisible, then eases into its slot over 500
        // ms.
        token.setTranslationX(xOffset + 160 * density);
        token.setTranslationY(-40 * density);
        token.animate().alpha(1f).translationX(xOffset).translationY(0f).setDuration(500)
            .setInterpolator(new PathInterpolator(0.25f, 0.9f, 0.3f, 1f)).start();
      }
    }

    root.setContentDescription(labels.toString());
    root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    return root;
  }
}
