package app.quadetix.roadgoose.car;

/** Spoken text for a road camera: the non-empty parts joined with commas. */
public abstract class CamDescription
{
  /**
   * ahead is always kept, even when empty. Empty name or dist parts are skipped, and none may be
   * null. For example, join("ahead", "", "300 m") gives "ahead, 300 m".
   */
  public static String join(String ahead, String name, String dist)
  {
    final StringBuilder speech = new StringBuilder(ahead);
    for (final String part : new String[]{name, dist})
    {
      if (part.isEmpty())
        continue;
      speech.append(", ").append(part);
    }
    return speech.toString();
  }
}
