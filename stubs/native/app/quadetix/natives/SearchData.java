/*
 * Stand-in state for the native core's search data (libquadetix is not in the project): the named
 * places of the map index, Overture and the online service, the streets and addresses of the
 * address packs, and what the search shows on the map. Shared by ShadowSearchEngine,
 * ShadowAddressPacks, ShadowMyDriving (Overture) and ShadowEditor. The map's viewport is the
 * Framework stand-in's: these move and read it through Framework's natives. reset() loads a small town for the program runner; tests add their own.
 */
package app.quadetix.natives;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SearchData
{
  private SearchData() {}

  /** A named place: in the map index (MAP), in Overture's data or at the online service. */
  public static final class Place
  {
    public String name;
    public String type;
    public String kind;
    public String address;
    public double lat;
    public double lon;
    public String phone = "";
    public String web = "";
    public String hours = "";
    /** The chain the place belongs to, "" for none. */
    public String brand = "";
    public boolean approx;
    public boolean foursquare;
    public boolean closed;
    /** What the core knows beyond the name: an airport's delays, a road camera's image URL. */
    public String detail = "";
  }

  /** A street of an address pack, as a line of points, with the region whose pack holds it. */
  public static final class Street
  {
    public String name;
    public String city;
    public String region;
    public double[] line;
  }

  public static final class Address
  {
    public String number;
    public Street street;
    public double lat;
    public double lon;
  }

  /** An address pack: its streets are searchable once it is downloaded. */
  public static final class Region
  {
    public String id;
    public String name;
    public String state;
    public String city;
    public long bytes;
    public boolean downloaded;
    public boolean downloading;
  }

  public static final List<Place> sMap = new ArrayList<>();
  public static final List<Place> sOverture = new ArrayList<>();
  public static final List<Place> sOnline = new ArrayList<>();
  public static final List<Street> sStreets = new ArrayList<>();
  public static final List<Address> sAddresses = new ArrayList<>();
  public static final List<Region> sRegions = new ArrayList<>();
  /** Kinds a user may add: OSM type, then its name. */
  public static final List<String[]> sCategories = new ArrayList<>();
  /** Place fixes sent: kind, unnamed, place, lat, lon, text. */
  public static final List<Object[]> sFixes = new ArrayList<>();

  /** The position the last search was made from, or NaN. */
  public static double sLat = Double.NaN;
  public static double sLon = Double.NaN;
  /** The engine's last results, those marked on the map, and the one selected. */
  public static List<Place> sResults = new ArrayList<>();
  public static List<Place> sShown = new ArrayList<>();
  public static Place sSelected;
  /** Overture's last answer, in the order nativeOvertureSearch gave it. */
  public static List<Place> sOvertureFound = new ArrayList<>();

  public static boolean sPacksEnabled;
  public static boolean sNetwork;
  public static boolean sOnlineEnabled;
  public static boolean sNoticePending;
  public static int sOnlineSearches;
  /** The object the editor holds, and the name and hours it was given. */
  public static Place sEditing;

  public static void reset()
  {
    for (List<?> l : List.of(sMap, sOverture, sOnline, sStreets, sAddresses, sRegions, sCategories, sFixes))
      l.clear();
    sLat = sLon = Double.NaN;
    sResults = new ArrayList<>();
    sShown = new ArrayList<>();
    sSelected = null;
    sOvertureFound = new ArrayList<>();
    sPacksEnabled = true;
    sNetwork = true;
    sOnlineEnabled = true;
    sNoticePending = true;
    sOnlineSearches = 0;
    sEditing = null;
    category("amenity-cafe", "Cafe");
    category("amenity-fuel", "Gas station");
    category("amenity-library", "Library");
    category("amenity-restaurant", "Restaurant");
    category("shop-bakery", "Bakery");
    category("shop-books", "Bookshop");
    category("shop-supermarket", "Supermarket");
    category("leisure-park", "Park");
    category("aeroway-aerodrome", "Airport");
    category("man_made-surveillance", "Road camera");
    category("man_made-surveillance-alpr", "Plate reader");
    place(sMap, "Blue Door Cafe", "amenity-cafe", "210 Oak Street", 45.5205, -122.6790).hours = "Mo-Fr 07:00-17:00; Sa 08:00-14:00";
    place(sMap, "Oak Street Fuel", "amenity-fuel", "400 Oak Street", 45.5230, -122.6720).brand = "Cascade Gas";
    place(sMap, "Riverside Market", "shop-supermarket", "12 Pine Avenue", 45.5150, -122.6850);
    place(sMap, "Central Library", "amenity-library", "801 Main Street", 45.5190, -122.6830);
    place(sMap, "Laurel Park", "leisure-park", "Pine Avenue", 45.5120, -122.6900);
    place(sMap, "Portland International Airport", "aeroway-aerodrome", "7000 NE Airport Way", 45.5887, -122.5975)
        .detail = "Departures delayed 15-30 minutes: low clouds";
    place(sMap, "Morrison Bridge camera", "man_made-surveillance", "I-5 at Morrison Bridge", 45.5174, -122.6710)
        .detail = "https://cams.example/cams/img/I5/morrison.jpg";
    place(sMap, "Marquam Bridge camera", "man_made-surveillance", "I-5 at Marquam Bridge", 45.5080, -122.6690)
        .detail = "https://cams.example/cams/img/I5/marquam.jpg";
    place(sMap, "Oak Street west camera", "man_made-surveillance", "US 30 at Oak Street", 45.5212, -122.6770)
        .detail = "https://cams.example/cams/img/US30/oak-west.jpg";
    place(sMap, "Oak Street east camera", "man_made-surveillance", "US 30 at Oak Street", 45.5232, -122.6720)
        .detail = "https://cams.example/cams/img/US30/oak-east.jpg";
    // A plate reader on Burnside, its detail the core's id for it.
    place(sMap, "Plate reader", "man_made-surveillance-alpr", "W Burnside Street", 45.5229, -122.6800)
        .detail = "alpr-burnside-1";
    final Place books = place(sOverture, "Lantern Books", "shop-books", "33 Pine Avenue", 45.5160, -122.6860);
    books.phone = "+1 503 555 0142";
    books.web = "lanternbooks.example";
    books.hours = "Mo-Sa 10:00-19:00";
    place(sOverture, "Blue Door Cafe", "amenity-cafe", "210 Oak Street", 45.5206, -122.6791);
    final Place pizza = place(sOverture, "Harbor Pizza", "amenity-restaurant", "Front Avenue", 45.5250, -122.6700);
    pizza.approx = true;
    pizza.foursquare = true;
    place(sOnline, "Willow Bakery", "shop-bakery", "5 Willow Lane, Salem", 44.9400, -123.0350);
    place(sOnline, "Old Mill Inn", "amenity-restaurant", "90 Mill Street, Salem", 44.9370, -123.0300).closed = true;
    final Region portland = region("us-or-portland", "Portland addresses", "Oregon", "Portland", 4_200_000, true);
    region("us-or-salem", "Salem addresses", "Oregon", "Salem", 2_600_000, false);
    final Street oak = street("Oak Street", portland, 45.5200, -122.6800, 45.5240, -122.6700);
    final Street pine = street("Pine Avenue", portland, 45.5150, -122.6880, 45.5150, -122.6820);
    street("Ridge Road", portland, 45.5400, -122.7000, 45.5400, -122.6900);
    address("210", oak, 45.5205, -122.6790);
    address("212", oak, 45.5206, -122.6788);
    address("12", pine, 45.5151, -122.6850);
    // A farm address well off its road: 0.003 degrees (about 330 m) north of Ridge Road.
    address("4400", sStreets.get(2), 45.5430, -122.6950);
  }

  static
  {
    reset();
  }

  public static void category(String type, String name)
  {
    sCategories.add(new String[] {type, name});
  }

  public static String kindName(String type)
  {
    for (String[] c : sCategories)
      if (c[0].equals(type))
        return c[1];
    return type;
  }

  public static Place place(List<Place> into, String name, String type, String address, double lat, double lon)
  {
    final Place p = new Place();
    p.name = name;
    p.type = type;
    p.kind = kindName(type);
    p.address = address;
    p.lat = lat;
    p.lon = lon;
    into.add(p);
    return p;
  }

  public static Region region(String id, String name, String state, String city, long bytes, boolean downloaded)
  {
    final Region r = new Region();
    r.id = id;
    r.name = name;
    r.state = state;
    r.city = city;
    r.bytes = bytes;
    r.downloaded = downloaded;
    sRegions.add(r);
    return r;
  }

  public static Street street(String name, Region region, double... line)
  {
    final Street s = new Street();
    s.name = name;
    s.city = region.city;
    s.region = region.id;
    s.line = line;
    sStreets.add(s);
    return s;
  }

  public static Address address(String number, Street street, double lat, double lon)
  {
    final Address a = new Address();
    a.number = number;
    a.street = street;
    a.lat = lat;
    a.lon = lon;
    sAddresses.add(a);
    return a;
  }

  public static Region regionOf(Street s)
  {
    for (Region r : sRegions)
      if (r.id.equals(s.region))
        return r;
    return null;
  }

  /* ------------------------------ matching ------------------------------- */

  public static String[] words(String s)
  {
    final String t = s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    return t.isEmpty() ? new String[0] : t.split(" ");
  }

  /**
   * How well {@code text} answers {@code query}: 0 the same words, 1 starts with them, 2 each query
   * word starts a word of the text, 3 no match.
   */
  public static int score(String query, String text)
  {
    final String q = String.join(" ", words(query));
    final String t = String.join(" ", words(text));
    if (q.isEmpty())
      return 3;
    if (t.equals(q))
      return 0;
    if (t.startsWith(q))
      return 1;
    return allWordsStart(words(q), words(t)) ? 2 : 3;
  }

  public static boolean allWordsStart(String[] query, String[] text)
  {
    if (query.length == 0)
      return false;
    outer:
    for (String q : query)
    {
      for (String w : text)
        if (w.startsWith(q))
          continue outer;
      return false;
    }
    return true;
  }

  /** A place matches by its name, or by its kind. */
  public static int placeScore(String query, Place p)
  {
    return Math.min(score(query, p.name), Math.min(3, score(query, p.kind) + 1));
  }

  /** Places matching the query, best first, then nearest the search position. */
  public static List<Place> find(List<Place> from, String query)
  {
    final List<Place> out = new ArrayList<>();
    for (Place p : from)
      if (placeScore(query, p) < 3)
        out.add(p);
    out.sort((a, b) -> {
      final int s = Integer.compare(placeScore(query, a), placeScore(query, b));
      return s != 0 ? s : Double.compare(metres(a.lat, a.lon), metres(b.lat, b.lon));
    });
    return out;
  }

  /* ------------------------------ distances ------------------------------ */

  public static double metres(double lat1, double lon1, double lat2, double lon2)
  {
    final float[] d = new float[1];
    Location.distanceBetween(lat1, lon1, lat2, lon2, d);
    return d[0];
  }

  /** Metres from the search position, or -1 without one. */
  public static double metres(double lat, double lon)
  {
    return Double.isNaN(sLat) ? -1 : metres(sLat, sLon, lat, lon);
  }

  /** {value text, units index} as the core formats a distance: metres below 1 km, then km. */
  public static Object[] format(double m)
  {
    if (m < 0)
      return new Object[] {"", 0};
    if (m < 1000)
      return new Object[] {String.valueOf(Math.round(m / 10) * 10), 0};
    return new Object[] {String.format(Locale.US, "%.1f", m / 1000), 1};
  }

  /** Metres from a point to the nearest street line, or -1 with none within 5 km. */
  public static double toRoad(double lat, double lon)
  {
    double best = -1;
    for (Street s : sStreets)
      for (int i = 0; i + 3 < s.line.length; i += 2)
      {
        final double d = toSegment(lat, lon, s.line[i], s.line[i + 1], s.line[i + 2], s.line[i + 3]);
        if (best < 0 || d < best)
          best = d;
      }
    return best > 5000 ? -1 : best;
  }

  private static double toSegment(double lat, double lon, double lat1, double lon1, double lat2, double lon2)
  {
    // Flat projection around the point: fine for the few kilometres this is asked about.
    final double k = Math.cos(Math.toRadians(lat));
    final double ax = (lon1 - lon) * k, ay = lat1 - lat, bx = (lon2 - lon) * k, by = lat2 - lat;
    final double dx = bx - ax, dy = by - ay;
    final double len = dx * dx + dy * dy;
    final double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
    final double px = ax + t * dx, py = ay + t * dy;
    return Math.sqrt(px * px + py * py) * 111_195;
  }
}
