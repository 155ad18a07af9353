package app.quadetix.convoy;

/** Recognition of gaggle invite links. */
public abstract class ConvoyLinks
{
  /** True for liveroad deep links and well-formed https invite URLs. */
  public static boolean isInviteLink(String link)
  {
    if (link == null)
      return false;
    if (link.startsWith("liveroad://convoy/join#"))
      return link.length() > "liveroad://convoy/join#".length();
    if (!link.startsWith("https://"))
      return false;
    final int c = link.indexOf("/c/#");
    if (c <= "https://".length() || c + "/c/#".length() >= link.length())
      return false;
    // The host part must not contain path, fragment, query or user-info separators.
    final String host = link.substring("https://".length(), c);
    for (final char bad : new char[] {'/', '#', '?', '@'})
    {
      if (host.indexOf(bad) >= 0)
        return false;
    }
    return true;
  }

  /** Pulls the first join link out of shared text. The link may come wrapped
   * in other words and newlines. */
  public static String find(String text)
  {
    if (text == null)
      return "";
    String best = "";
    int cut = -1;
    for (final String kind : new String[] {"liveroad://convoy/join#", "https://"})
    {
      for (int i = text.indexOf(kind); i >= 0;
           i = text.indexOf(kind, i + 1))
      {
        // This cut keeps the earliest link in the text. An https hit counts only if it starts
        // before the deep link already found.
        if (cut >= 0 && i >= cut)
          break;
        int end = i;
        while (end < text.length() && " \t\r\n\"'<>".indexOf(text.charAt(end)) < 0)
          end++;
        // Trailing punctuation is trimmed, so "...#abc)." yields "...#abc".
        while (end > i && ".,;:!?)]}".indexOf(text.charAt(end - 1)) >= 0)
          end--;
        final String link = text.substring(i, end);
        if (!isInviteLink(link))
          continue;
        best = link;
        cut = i;
        break;
      }
    }
    return best;
  }

  /** The first link unless it is empty, otherwise the second. */
  public static String best(String a, String b)
  {
    return a.isEmpty() ? b : a;
  }
}
