package app.quadetix.roadgoose;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * RoadReady's choices, apart from its views: whether the starter downloads are offered, when they
 * may start, which state the user is in and which states border it.
 */
public abstract class RoadReadyPlan
{
  public enum Network { NONE, CELLULAR, WIFI }

  /** How the state is found: from the fix (AUTO), still waiting for one, or picked by hand. */
  public enum Mode { AUTO, WAITING, PICK }

  /** How long the dialog waits for a fix before it asks the user to pick a state. */
  public static final long FIX_WAIT_MS = 8000;
  /** How long after Later the tip is offered. */
  public static final long TIP_AFTER_MS = 24 * 60 * 60 * 1000L;

  /**
   * The states and provinces: map id prefix and name (the map id; the pack indexes name it by the
   * name), its code and the codes of the regions bordering it.
   */
  private static final String[][] STATES = {
      {"US_", "Alabama", "AL", "FL GA MS TN"}, {"US_", "Alaska", "AK", "BC YT"},
      {"US_", "Arizona", "AZ", "CA CO NV NM UT"}, {"US_", "Arkansas", "AR", "LA MS MO OK TN TX"},
      {"US_", "California", "CA", "AZ NV OR"}, {"US_", "Colorado", "CO", "AZ KS NE NM OK UT WY"},
      {"US_", "Connecticut", "CT", "MA NY RI"}, {"US_", "Delaware", "DE", "MD NJ PA"},
      {"US_", "District of Columbia", "DC", "MD VA"}, {"US_", "Florida", "FL", "AL GA"},
      {"US_", "Georgia", "GA", "AL FL NC SC TN"}, {"US_", "Hawaii", "HI", ""},
      {"US_", "Idaho", "ID", "MT NV OR UT WA WY BC"}, {"US_", "Illinois", "IL", "IN IA KY MO WI"},
      {"US_", "Indiana", "IN", "IL KY MI OH"}, {"US_", "Iowa", "IA", "IL MN MO NE SD WI"},
      {"US_", "Kansas", "KS", "CO MO NE OK"}, {"US_", "Kentucky", "KY", "IL IN MO OH TN VA WV"},
      {"US_", "Louisiana", "LA", "AR MS TX"}, {"US_", "Maine", "ME", "NH QC NB"},
      {"US_", "Maryland", "MD", "DE PA VA WV DC"}, {"US_", "Massachusetts", "MA", "CT NH NY RI VT"},
      {"US_", "Michigan", "MI", "IN OH WI ON"}, {"US_", "Minnesota", "MN", "IA ND SD WI ON MB"},
      {"US_", "Mississippi", "MS", "AL AR LA TN"}, {"US_", "Missouri", "MO", "AR IL IA KS KY NE OK TN"},
      {"US_", "Montana", "MT", "ID ND SD WY BC AB SK"}, {"US_", "Nebraska", "NE", "CO IA KS MO SD WY"},
      {"US_", "Nevada", "NV", "AZ CA ID OR UT"}, {"US_", "New Hampshire", "NH", "ME MA VT QC"},
      {"US_", "New Jersey", "NJ", "DE NY PA"}, {"US_", "New Mexico", "NM", "AZ CO OK TX UT"},
      {"US_", "New York", "NY", "CT MA NJ PA VT ON QC"}, {"US_", "North Carolina", "NC", "GA SC TN VA"},
      {"US_", "North Dakota", "ND", "MN MT SD SK MB"}, {"US_", "Ohio", "OH", "IN KY MI PA WV"},
      {"US_", "Oklahoma", "OK", "AR CO KS MO NM TX"}, {"US_", "Oregon", "OR", "CA ID NV WA"},
      {"US_", "Pennsylvania", "PA", "DE MD NJ NY OH WV"}, {"US_", "Rhode Island", "RI", "CT MA"},
      {"US_", "South Carolina", "SC", "GA NC"}, {"US_", "South Dakota", "SD", "IA MN MT NE ND WY"},
      {"US_", "Tennessee", "TN", "AL AR GA KY MS MO NC VA"}, {"US_", "Texas", "TX", "AR LA NM OK"},
      {"US_", "Utah", "UT", "AZ CO ID NV NM WY"}, {"US_", "Vermont", "VT", "MA NH NY QC"},
      {"US_", "Virginia", "VA", "KY MD NC TN WV DC"}, {"US_", "Washington", "WA", "ID OR BC"},
      {"US_", "West Virginia", "WV", "KY MD OH PA VA"}, {"US_", "Wisconsin", "WI", "IL IA MI MN"},
      {"US_", "Wyoming", "WY", "CO ID MT NE SD UT"},
      {"Canada_", "Alberta", "AB", "BC SK NT MT"}, {"Canada_", "British Columbia", "BC", "AB YT NT WA ID MT AK"},
      {"Canada_", "Manitoba", "MB", "SK ON NU ND MN"}, {"Canada_", "New Brunswick", "NB", "QC NS PE ME"},
      {"Canada_", "Newfoundland and Labrador", "NL", "QC"}, {"Canada_", "Northwest Territories", "NT", "YT BC AB SK NU"},
      {"Canada_", "Nova Scotia", "NS", "NB"}, {"Canada_", "Nunavut", "NU", "NT MB"},
      {"Canada_", "Ontario", "ON", "MB QC MN MI NY"}, {"Canada_", "Prince Edward Island", "PE", "NB"},
      {"Canada_", "Quebec", "QC", "ON NB NL NY VT NH ME"}, {"Canada_", "Saskatchewan", "SK", "AB MB NT MT ND"},
      {"Canada_", "Yukon", "YT", "BC NT AK"},
  };

  /** Offered while it was never answered and no map is here or on its way. */
  public static boolean shouldShow(boolean done, int downloadedCount, boolean downloading)
  {
    return !done && downloadedCount == 0 && !downloading;
  }

  /** Downloads start on any network but none, or only on Wi-Fi when asked. */
  public static boolean canStart(boolean wifiOnly, Network network)
  {
    return network == Network.WIFI || (network == Network.CELLULAR && !wifiOnly);
  }

  /** The voice pack is ticked at first only on Wi-Fi. */
  public static boolean voiceChecked(Network network)
  {
    return network == Network.WIFI;
  }

  /** The tip comes once, a day after Later, while still no map is here or on its way. */
  public static boolean tipDue(boolean laterChosen, boolean tipShown, long laterAt, long now,
                               int downloadedCount, boolean downloading)
  {
    return laterChosen && !tipShown && now - laterAt >= TIP_AFTER_MS && downloadedCount == 0 && !downloading;
  }

  /** AUTO once a fix found a region, WAITING for a fix a few seconds, else PICK. */
  public static Mode mode(boolean locationAllowed, String fixRegion, long openMs)
  {
    if (!locationAllowed)
      return Mode.PICK;
    if (fixRegion != null)
      return fixRegion.isEmpty() ? Mode.PICK : Mode.AUTO;
    return openMs < FIX_WAIT_MS ? Mode.WAITING : Mode.PICK;
  }

  /** The state or province that holds {@code region}, going up its parents to the root; null if none. */
  public static String stateFor(String region, Function<String, String> parentOf, String root)
  {
    for (String id = region; id != null && !id.isEmpty() && !id.equals(root); id = parentOf.apply(id))
      if (row(id) != null)
        return id;
    return null;
  }

  /** The address and place packs' download size for a state, from the packs' indexes. */
  public static long packBytes(String state, Map<String, Long> addresses, Map<String, Long> places)
  {
    final String[] row = row(state);
    if (row == null)
      return 0;
    return addresses.getOrDefault(row[1], 0L) + places.getOrDefault(row[1], 0L);
  }

  /** The states and provinces bordering {@code state}. */
  public static List<String> neighbours(String state)
  {
    final List<String> out = new ArrayList<>();
    final String[] row = row(state);
    if (row == null)
      return out;
    for (String[] other : STATES)
      if ((" " + row[3] + " ").contains(" " + other[2] + " ") || (" " + other[3] + " ").contains(" " + row[2] + " "))
        out.add(other[0] + other[1]);
    return out;
  }

  /** Every state and province that can be picked. */
  public static List<String> pickable()
  {
    final List<String> out = new ArrayList<>();
    for (String[] row : STATES)
      out.add(row[0] + row[1]);
    return out;
  }

  private static String[] row(String id)
  {
    for (String[] row : STATES)
      if ((row[0] + row[1]).equals(id))
        return row;
    return null;
  }
}
