/*
 * Stand-in for the native core's Work mode (libquadetix is not in the project): a Robolectric
 * shadow of app.quadetix.sdk.mydriving.WorkMode. While work mode is on, the fixes it is fed become
 * trips (DriveLog.Detector); it keeps them with the toggle, rate and name in a log file encrypted
 * with the key it is given (AES-GCM), imports a restored log at init, and answers the trips, the
 * periods, the report and the CSV from them. Work mode ends by itself when the day it was turned
 * on is over. A new writable directory of the core (a fresh install, as in each test) starts with
 * no log open.
 */
package app.quadetix.natives;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.quadetix.sdk.mydriving.WorkMode;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Implements(WorkMode.class)
public class ShadowWorkMode
{
  private static String sWritablePath;
  // The open log: its folder and key (null until nativeInit), the toggle and the trips.
  @Nullable
  private static File sDir;
  @Nullable
  private static byte[] sKey;
  private static boolean sOn, sEndedNote, sHardHat;
  @Nullable
  private static LocalDate sOnDay;
  private static double sRate;
  private static String sName = "";
  private static int sRemindedYear;
  private static long sNextId = 1;
  private static final List<DriveLog.Trip> sTrips = new ArrayList<>();
  private static DriveLog.Detector sDetector = new DriveLog.Detector();

  /** A new core (a new writable directory) has no log open. */
  private static void check()
  {
    if (Objects.equals(sWritablePath, ShadowQuadeTix.sWritablePath))
      return;
    sWritablePath = ShadowQuadeTix.sWritablePath;
    sDir = null;
    sKey = null;
    clear();
  }

  private static void clear()
  {
    sOn = sEndedNote = sHardHat = false;
    sOnDay = null;
    sRate = 0;
    sName = "";
    sRemindedYear = 0;
    sNextId = 1;
    sTrips.clear();
    sDetector = new DriveLog.Detector();
  }

  /** Opens the log with the key; a log restored from a backup (work_trips.restore.tsv) is imported. */
  @Implementation
  protected static void nativeInit(String dir, byte[] key)
  {
    check();
    if (key == null || key.length != 32)
      return;
    sDir = new File(dir);
    sKey = key.clone();
    clear();
    try
    {
      final File log = new File(dir, "work_trips.enc");
      if (log.isFile())
        read(new String(crypt(Cipher.DECRYPT_MODE, Files.readAllBytes(log.toPath())), StandardCharsets.UTF_8), false);
      final File restore = new File(dir, "work_trips.restore.tsv");
      if (restore.isFile())
      {
        read(Files.readString(restore.toPath()), true);
        Files.delete(restore.toPath());
        save();
      }
    }
    catch (IOException | GeneralSecurityException | RuntimeException e)
    {
      // A log that can't be read or decrypted with this key is not opened.
      sDir = null;
      sKey = null;
    }
  }

  private static boolean open()
  {
    check();
    return sKey != null;
  }

  @Implementation
  protected static boolean nativeIsOn(long nowMs)
  {
    return open() && sOn;
  }

  @Implementation
  protected static void nativeSetOn(boolean on, long nowMs)
  {
    if (!open() || on == sOn)
      return;
    sOn = on;
    sOnDay = on ? DriveLog.day(nowMs) : null;
    if (!on)
      keep(sDetector.end());
    save();
  }

  @Implementation
  protected static double nativeGetRate()
  {
    return sRate;
  }

  @Implementation
  protected static void nativeSetRate(double rate)
  {
    sRate = rate;
    save();
  }

  @Implementation
  protected static String nativeGetName()
  {
    return sName;
  }

  @Implementation
  protected static void nativeSetName(String name)
  {
    sName = name == null ? "" : oneLine(name);
    save();
  }

  @Implementation
  protected static boolean nativeTakeEndedNote()
  {
    final boolean note = sEndedNote;
    sEndedNote = false;
    return note;
  }

  @Implementation
  protected static void nativeSetHardHat(boolean on)
  {
    sHardHat = on;
  }

  @Implementation
  protected static void nativeOnFix(long timeMs, double lat, double lon, boolean hasSpeed, double speedMs,
                                    double accuracyM)
  {
    if (!open())
      return;
    endDay(timeMs);
    if (sOn)
      keep(sDetector.fix(timeMs, lat, lon, hasSpeed, speedMs, accuracyM));
  }

  @Implementation
  protected static void nativeOnIdleCheck(long nowMs)
  {
    if (!open())
      return;
    endDay(nowMs);
    if (sOn)
      keep(sDetector.idle(nowMs));
  }

  /** Work mode ends with the day it was turned on; the app tells the user once. */
  private static void endDay(long nowMs)
  {
    if (sOn && sOnDay != null && DriveLog.day(nowMs).isAfter(sOnDay))
    {
      nativeSetOn(false, nowMs);
      sEndedNote = true;
    }
  }

  private static void keep(@Nullable DriveLog.Trip trip)
  {
    if (trip == null)
      return;
    trip.id = sNextId++;
    sTrips.add(trip);
    save();
  }

  /** The trips that started on the days from..to (inclusive; "" is open), oldest first. */
  @Implementation
  protected static String nativeTripsJson(String from, String to) throws JSONException
  {
    final JSONArray out = new JSONArray();
    for (DriveLog.Trip t : trips(from, to))
      out.put(new JSONObject().put("id", t.id).put("start", t.start).put("end", t.end).put("metres", t.metres)
                  .put("from", place(t.fromLat, t.fromLon)).put("to", place(t.toLat, t.toLon))
                  .put("tolls", t.tolls).put("parking", t.parking).put("note", t.note));
    return out.toString();
  }

  /** The mileage report of the period, in km or miles, with the amount when a rate is set. */
  @Implementation
  protected static String nativeReportJson(String from, String to, boolean isKm, String currency, String vehicle,
                                           String periodLabel) throws JSONException
  {
    final String unit = isKm ? "km" : "mi";
    final JSONArray lines = new JSONArray();
    final Map<YearMonth, double[]> months = new LinkedHashMap<>();
    double distance = 0;
    long tolls = 0, parking = 0;
    final List<DriveLog.Trip> trips = trips(from, to);
    for (DriveLog.Trip t : trips)
    {
      final String[] f = fields(t, isKm);
      lines.put(new JSONObject().put("date", f[0]).put("start", f[1]).put("end", f[2]).put("from", f[3])
                    .put("to", f[4]).put("distance", f[5]).put("tolls", f[6]).put("parking", f[7]).put("note", f[8]));
      final double d = t.metres / (isKm ? 1000.0 : 1609.344);
      distance += d;
      tolls += t.tolls;
      parking += t.parking;
      final double[] month = months.computeIfAbsent(YearMonth.from(DriveLog.day(t.start)), m -> new double[2]);
      month[0]++;
      month[1] += d;
    }
    final JSONArray byMonth = new JSONArray();
    for (Map.Entry<YearMonth, double[]> m : months.entrySet())
      byMonth.put(new JSONObject().put("label", monthLabel(m.getKey())).put("trips", (int) m.getValue()[0])
                      .put("distance", one(m.getValue()[1])));
    return new JSONObject().put("unit", unit).put("title", "Business mileage log").put("period", periodLabel)
        .put("name", sName).put("vehicle", vehicle)
        .put("rate", sRate > 0 ? rate(currency, unit) : JSONObject.NULL).put("lines", lines).put("months", byMonth)
        .put("currency", currency).put("trips", trips.size()).put("distance", one(distance))
        .put("tolls", money(tolls)).put("parking", money(parking))
        .put("amount", sRate > 0 ? currency + amount(distance) : JSONObject.NULL)
        .put("footer", "Made by Roadgoose on " + LocalDate.now() + " from the drives logged while Work mode was on.")
        .toString();
  }

  /** The same report as CSV: a line a trip, then the totals and the amount when a rate is set. */
  @Implementation
  protected static String nativeCsv(String from, String to, boolean isKm, String currency, String vehicle,
                                    String periodLabel)
  {
    final String unit = isKm ? "km" : "mi";
    final StringBuilder sb = new StringBuilder("Date,Start,End,From,To,Distance (" + unit + "),Tolls,Parking,Note\n");
    double distance = 0;
    long tolls = 0, parking = 0;
    for (DriveLog.Trip t : trips(from, to))
    {
      final String[] f = fields(t, isKm);
      for (int i = 0; i < f.length; i++)
        sb.append(i == 0 ? "" : ",").append(csv(f[i]));
      sb.append('\n');
      distance += t.metres / (isKm ? 1000.0 : 1609.344);
      tolls += t.tolls;
      parking += t.parking;
    }
    sb.append("Total,,,,,").append(one(distance)).append(',').append(money(tolls)).append(',')
      .append(money(parking)).append(",\n");
    if (sRate > 0)
      sb.append(csv("Mileage amount at " + rate(currency, unit))).append(",,,,,,,,").append(csv(currency + amount(distance)))
        .append('\n');
    return sb.toString();
  }

  @Implementation
  protected static String nativeLogPath()
  {
    return new File(sDir, "work_trips.enc").getPath();
  }

  @Implementation
  protected static boolean nativeEditTrip(long id, long tollsCents, long parkingCents, String note)
  {
    for (DriveLog.Trip t : sTrips)
      if (t.id == id)
      {
        t.tolls = Math.max(0, tollsCents);
        t.parking = Math.max(0, parkingCents);
        t.note = oneLine(note);
        save();
        return true;
      }
    return false;
  }

  @Implementation
  protected static boolean nativeDeleteTrip(long id)
  {
    final boolean removed = sTrips.removeIf(t -> t.id == id);
    save();
    return removed;
  }

  @Implementation
  protected static int nativeDeleteRange(String from, String to)
  {
    final List<DriveLog.Trip> gone = trips(from, to);
    sTrips.removeAll(gone);
    save();
    return gone.size();
  }

  @Implementation
  protected static int nativeDeleteAll()
  {
    return nativeDeleteRange("", "");
  }

  /** The whole log as plain text, the form a restore imports. */
  @Implementation
  protected static String nativeExportPlain()
  {
    final StringBuilder sb = new StringBuilder("# Roadgoose work trips\n");
    sb.append("on\t").append(sOn ? sOnDay : "").append("\nrate\t").append(sRate).append("\nname\t").append(sName)
      .append("\nreminded\t").append(sRemindedYear).append('\n');
    for (DriveLog.Trip t : sTrips)
      sb.append("trip\t").append(t.id).append('\t').append(t.start).append('\t').append(t.end).append('\t')
        .append(t.metres).append('\t').append(t.fromLat).append('\t').append(t.fromLon).append('\t')
        .append(t.toLat).append('\t').append(t.toLon).append('\t').append(t.tolls).append('\t')
        .append(t.parking).append('\t').append(t.note).append('\n');
    return sb.toString();
  }

  @Implementation
  protected static int nativeResolveAddresses()
  {
    // The stand-in's trips name their ends by position, which needs no resolving.
    return 0;
  }

  /** kind "month" (index 1-12), "quarter" (1-4) or "year": {from, to, label}. */
  @Implementation
  protected static String[] nativePeriodRange(String kind, int year, int index)
  {
    final LocalDate from, to;
    final String label;
    if (kind.equals("month"))
    {
      final YearMonth m = YearMonth.of(year, index);
      from = m.atDay(1);
      to = m.atEndOfMonth();
      label = monthLabel(m);
    }
    else if (kind.equals("quarter"))
    {
      from = LocalDate.of(year, 3 * index - 2, 1);
      to = YearMonth.of(year, 3 * index).atEndOfMonth();
      label = "Q" + index + " " + year;
    }
    else
    {
      from = LocalDate.of(year, 1, 1);
      to = LocalDate.of(year, 12, 31);
      label = String.valueOf(year);
    }
    return new String[] {from.toString(), to.toString(), label};
  }

  /** In January, once, when last year has work trips to export. */
  @Implementation
  protected static boolean nativeIsYearEndReminderDue(long nowMs)
  {
    final LocalDate today = DriveLog.day(nowMs);
    final int last = today.getYear() - 1;
    return open() && today.getMonthValue() == 1 && sRemindedYear < last
           && !trips(last + "-01-01", last + "-12-31").isEmpty();
  }

  @Implementation
  protected static void nativeMarkYearEndReminderDone(long nowMs)
  {
    sRemindedYear = DriveLog.day(nowMs).getYear() - 1;
    save();
  }

  // ---- the log ----

  private static List<DriveLog.Trip> trips(String from, String to)
  {
    final LocalDate first = from.isEmpty() ? LocalDate.MIN : LocalDate.parse(from);
    final LocalDate last = to.isEmpty() ? LocalDate.MAX : LocalDate.parse(to);
    final List<DriveLog.Trip> out = new ArrayList<>();
    for (DriveLog.Trip t : sTrips)
    {
      final LocalDate d = DriveLog.day(t.start);
      if (!d.isBefore(first) && !d.isAfter(last))
        out.add(t);
    }
    out.sort((a, b) -> Long.compare(a.start, b.start));
    return out;
  }

  /** Reads an exported log; imported trips get new ids after the log's own. */
  private static void read(String text, boolean imported)
  {
    for (String line : text.split("\n"))
    {
      final String[] f = line.split("\t", -1);
      if (f[0].equals("trip") && f.length >= 12)
      {
        final DriveLog.Trip t = new DriveLog.Trip();
        t.id = imported ? sNextId : Long.parseLong(f[1]);
        t.start = Long.parseLong(f[2]);
        t.end = Long.parseLong(f[3]);
        t.metres = Double.parseDouble(f[4]);
        t.fromLat = Double.parseDouble(f[5]);
        t.fromLon = Double.parseDouble(f[6]);
        t.toLat = Double.parseDouble(f[7]);
        t.toLon = Double.parseDouble(f[8]);
        t.tolls = Long.parseLong(f[9]);
        t.parking = Long.parseLong(f[10]);
        t.note = f[11];
        sNextId = Math.max(sNextId, t.id + 1);
        sTrips.add(t);
      }
      else if (imported || f.length < 2)
        continue;
      else if (f[0].equals("on"))
      {
        sOn = !f[1].isEmpty();
        sOnDay = sOn ? LocalDate.parse(f[1]) : null;
      }
      else if (f[0].equals("rate"))
        sRate = Double.parseDouble(f[1]);
      else if (f[0].equals("name"))
        sName = f[1];
      else if (f[0].equals("reminded"))
        sRemindedYear = Integer.parseInt(f[1]);
    }
  }

  private static void save()
  {
    if (sKey == null || sDir == null)
      return;
    try
    {
      Files.write(new File(sDir, "work_trips.enc").toPath(),
                  crypt(Cipher.ENCRYPT_MODE, nativeExportPlain().getBytes(StandardCharsets.UTF_8)));
    }
    catch (IOException | GeneralSecurityException e)
    {
      // The log stays in memory.
    }
  }

  /** AES-GCM with the log key: [12-byte IV][ciphertext and tag]. */
  private static byte[] crypt(int mode, byte[] data) throws GeneralSecurityException
  {
    final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    final byte[] iv = mode == Cipher.ENCRYPT_MODE ? new byte[12] : Arrays.copyOf(data, 12);
    if (mode == Cipher.ENCRYPT_MODE)
      new SecureRandom().nextBytes(iv);
    c.init(mode, new SecretKeySpec(sKey, "AES"), new GCMParameterSpec(128, iv));
    if (mode == Cipher.DECRYPT_MODE)
      return c.doFinal(data, 12, data.length - 12);
    final byte[] out = c.doFinal(data);
    final byte[] all = Arrays.copyOf(iv, 12 + out.length);
    System.arraycopy(out, 0, all, 12, out.length);
    return all;
  }

  // ---- formatting ----

  /** date, start, end, from, to, distance, tolls, parking, note of one trip. */
  private static String[] fields(DriveLog.Trip t, boolean isKm)
  {
    final LocalDateTime start = time(t.start), end = time(t.end);
    return new String[] {start.toLocalDate().toString(), hhmm(start), hhmm(end), place(t.fromLat, t.fromLon),
                         place(t.toLat, t.toLon), one(t.metres / (isKm ? 1000.0 : 1609.344)),
                         t.tolls > 0 ? money(t.tolls) : "", t.parking > 0 ? money(t.parking) : "", t.note};
  }

  private static LocalDateTime time(long ms)
  {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
  }

  private static String hhmm(LocalDateTime t)
  {
    return String.format(Locale.US, "%02d:%02d", t.getHour(), t.getMinute());
  }

  private static String place(double lat, double lon)
  {
    return String.format(Locale.US, "%.5f, %.5f", lat, lon);
  }

  private static String monthLabel(YearMonth m)
  {
    return m.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + m.getYear();
  }

  private static String one(double value)
  {
    return String.format(Locale.US, "%.1f", value);
  }

  private static String money(long cents)
  {
    return BigDecimal.valueOf(cents, 2).toPlainString();
  }

  private static String rate(String currency, String unit)
  {
    return currency + BigDecimal.valueOf(sRate).stripTrailingZeros().toPlainString() + "/" + unit;
  }

  /** The amount for the distance as it is shown (one decimal), in cents rounded half up. */
  private static String amount(double distance)
  {
    return new BigDecimal(one(distance)).multiply(BigDecimal.valueOf(sRate))
        .setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
  }

  private static String oneLine(String s)
  {
    return s.replaceAll("[\\t\\r\\n]+", " ");
  }

  private static String csv(String s)
  {
    return s.contains(",") || s.contains("\"") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
  }
}
