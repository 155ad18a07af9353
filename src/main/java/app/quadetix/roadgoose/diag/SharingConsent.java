package app.quadetix.roadgoose.diag;

// The sharing decision, as pure functions: no Android, no time, no preferences.
public abstract class SharingConsent
{
  // Matches the country code "CA" and the region names "Canada" and "Canada_...".
  public static boolean isCanada(String country)
  {
    if (country == null)
      return false;
    // The code matches in any case; the region names must match case exactly.
    return country.equalsIgnoreCase("CA") || country.equals("Canada") || country.startsWith("Canada_");
  }

  // TRUE if either signal names Canada, null if both are empty, FALSE otherwise.
  public static Boolean inCanada(String phone, String fixRegion)
  {
    if (isCanada(phone) || isCanada(fixRegion))
      return Boolean.TRUE;
    // One non-empty signal that is not Canada gives FALSE, for example phone "" and fix "DE".
    if (!isEmpty(phone) || !isEmpty(fixRegion))
      return Boolean.FALSE;
    return null;
  }

  // Outside a beta build always ASK; a beta build starts on with a notice only when known
  // to be outside Canada.
  public static Start start(boolean betaBuild, String phone, String fixRegion)
  {
    if (!betaBuild)
      return Start.ASK;
    // An unknown location (null) asks.
    return Boolean.FALSE.equals(inCanada(phone, fixRegion)) ? Start.ON_WITH_NOTICE : Start.ASK;
  }

  // Folds the old build's state into the one stored answer.
  public static String fromOldBuild(boolean welcomeDone, boolean oldBetaOn,
                                    boolean oldAsked, boolean oldUsageOn)
  {
    // Before the welcome is done the answer stays "", so the question comes later.
    if (!welcomeDone)
      return "";
    if (oldBetaOn)
      return oldUsageOn ? "beta_default" : "no";
    if (oldAsked)
      return oldUsageOn ? "yes" : "no";
    return ""; // never answered: the first look asks
  }

  // Before the welcome is finished: NOTHING. A beta default stays only in a beta build
  // outside Canada, otherwise TURN_OFF_AND_ASK. No answer yet: ASK. A real answer: NOTHING.
  public static Action reconcile(boolean betaBuild, String answer, boolean welcomeDone,
                                 String phone, String fixRegion)
  {
    if (!welcomeDone)
      return Action.NOTHING; // no prompt before the welcome is finished
    if ("beta_default".equals(answer))
    {
      // Both signals must be outside Canada. An empty signal counts as outside here, unlike start,
      // which needs at least one known signal.
      if (betaBuild && !isCanada(phone) && !isCanada(fixRegion))
        return Action.NOTHING;
      return Action.TURN_OFF_AND_ASK;
    }
    if ("".equals(answer))
      return Action.ASK;
    return Action.NOTHING;
  }

  public static boolean isEmpty(String s)
  {
    return s == null || s.isEmpty();
  }

  public enum Start
  {
    ON_WITH_NOTICE, ASK
  }

  public enum Action
  {
    NOTHING, ASK, TURN_OFF_AND_ASK
  }
}
