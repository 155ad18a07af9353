package app.quadetix.roadgoose.diag;

import java.util.regex.Pattern;

/**
 * Takes what could tell who or where the user is out of a text before it is shared: e-mail
 * addresses, web addresses' queries, coordinates and long digit runs (phone and card numbers).
 */
public abstract class Scrub
{
  private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
  private static final Pattern QUERY = Pattern.compile("(https?://[^\\s?#]+)\\?\\S*");
  /** Decimal degrees with four places or more: a place to within about ten metres. */
  private static final Pattern COORDINATE = Pattern.compile("-?\\d{1,3}\\.\\d{4,}");
  private static final Pattern DIGITS = Pattern.compile("\\+?\\d(?:[ ()-]?\\d){8,}");

  public static String scrub(String s)
  {
    if (s == null)
      return null;
    s = EMAIL.matcher(s).replaceAll("<email>");
    s = QUERY.matcher(s).replaceAll("$1?<query>");
    s = COORDINATE.matcher(s).replaceAll("<coord>");
    return DIGITS.matcher(s).replaceAll("<number>");
  }
}
