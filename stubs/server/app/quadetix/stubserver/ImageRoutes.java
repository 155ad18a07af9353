/*
 * Stand-in for the image servers the place page and the station rows call: street photos on
 * streetphotos.example and chain logos on logo-server.example. The pictures are made here, small
 * images drawn in code: a street photo at each point of the map's streets (SearchData), a logo for
 * each named place of the map and Overture data and each brand of the map's places (by brand name,
 * or by the Q-code Q1000 + its place in that list).
 */
package app.quadetix.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import app.quadetix.natives.SearchData;

public final class ImageRoutes
{
  /** How near a street photo must be taken to the point asked about. */
  static final double PHOTO_RANGE_M = 150;

  private ImageRoutes() {}

  public static void register(StandInServer server)
  {
    server.handle("streetphotos.example", "/photos/near", ImageRoutes::near)
        .handle("streetphotos.example", "/photos/img/", ImageRoutes::photo)
        .handle("logo-server.example", "/logos/v1/", ImageRoutes::logo);
  }

  /** A picture of {@code w} x {@code h}: two colour bands from the name's hash, as PNG or JPEG. */
  public static byte[] image(String name, int w, int h, String format) throws IOException
  {
    final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    final Graphics2D g = img.createGraphics();
    final int hash = name.hashCode();
    g.setColor(new Color(hash & 0xFFFFFF));
    g.fillRect(0, 0, w, h);
    g.setColor(new Color(~hash & 0xFFFFFF));
    g.fillRect(0, h * 2 / 3, w, h / 3);
    g.dispose();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, format, out);
    return out.toByteArray();
  }

  /** {photo{...}} for the street point nearest (lat, lon) within range, else {}. */
  private static void near(HttpExchange ex) throws IOException
  {
    double lat = Double.NaN, lon = Double.NaN;
    for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&"))
    {
      if (kv.startsWith("lat="))
        lat = Double.parseDouble(kv.substring(4));
      else if (kv.startsWith("lon="))
        lon = Double.parseDouble(kv.substring(4));
    }
    if (Double.isNaN(lat) || Double.isNaN(lon))
    {
      StandInServer.send(ex, 400, "text/plain", "lat and lon".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String best = null;
    double bestM = PHOTO_RANGE_M;
    int day = 0;
    for (int s = 0; s < SearchData.sStreets.size(); s++)
    {
      final double[] line = SearchData.sStreets.get(s).line;
      for (int i = 0; i + 1 < line.length; i += 2)
      {
        final double m = SearchData.metres(lat, lon, line[i], line[i + 1]);
        if (m <= bestM)
        {
          bestM = m;
          best = s + "_" + i / 2;
          day = 1 + (s * 7 + i) % 28;
        }
      }
    }
    final String body = best == null ? "{}" : String.format(Locale.ROOT,
        "{\"photo\":{\"image_url\":\"/photos/img/%s.jpg\",\"source_name\":\"Street Photos\","
            + "\"captured_at\":\"2025-06-%02dT10:00:00Z\",\"attribution\":\"Photo by street photo contributors, CC BY-SA 4.0\","
            + "\"licence_url\":\"https://creativecommons.org/licenses/by-sa/4.0/\","
            + "\"page_url\":\"https://streetphotos.example/photos/page/%s\"}}", best, day, best);
    StandInServer.send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
  }

  private static void photo(HttpExchange ex) throws IOException
  {
    StandInServer.send(ex, 200, "image/jpeg", image(ex.getRequestURI().getPath(), 320, 180, "jpg"));
  }

  /** /logos/v1/q/Qn.png or /logos/v1/brand/Name.png: a logo for a place the data holds, else 404. */
  private static void logo(HttpExchange ex) throws IOException
  {
    final String path = ex.getRequestURI().getRawPath().substring("/logos/v1/".length());
    final List<String> names = new ArrayList<>();
    for (List<SearchData.Place> from : List.of(SearchData.sMap, SearchData.sOverture))
      for (SearchData.Place p : from)
        if (!names.contains(p.name))
          names.add(p.name);
    for (SearchData.Place p : SearchData.sMap)
      if (!p.brand.isEmpty() && !names.contains(p.brand))
        names.add(p.brand);
    String name = null;
    if (path.startsWith("q/Q") && path.endsWith(".png"))
    {
      final int n = Integer.parseInt(path.substring(3, path.length() - 4)) - 1000;
      name = n >= 0 && n < names.size() ? names.get(n) : null;
    }
    else if (path.startsWith("brand/") && path.endsWith(".png"))
    {
      final String brand = URLDecoder.decode(path.substring(6, path.length() - 4), StandardCharsets.UTF_8);
      name = names.contains(brand) ? brand : null;
    }
    if (name == null)
      StandInServer.send(ex, 404, "text/plain", "no logo".getBytes(StandardCharsets.UTF_8));
    else
      StandInServer.send(ex, 200, "image/png", image(name, 64, 64, "png"));
  }
}
