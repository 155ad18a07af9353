/*
 * Renders a work-log JSON report as a landscape PDF: header lines, a shaded column header, one row
 * per trip, a month list and totals, then writes the document to the given file. Pager holds the
 * open page, its canvas and the baseline y that every drawing step advances. newPage closes the
 * previous page, stamping its footer and page number, before it starts the next. The final finish
 * must run before writeTo so the last page is closed, and pdfDoc is closed even when writing
 * fails.
 */
package app.quadetix.roadgoose.work;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

// The driver's work log as a PDF: header details, one row per trip, a monthly summary and
// the totals. Everything comes from the JSON report passed in.
public abstract class WorkLogPdf {

  // Letter landscape in points. Columns side by side; distances right-aligned.
  private static final int WIDTH = 792, HEIGHT = 612;
  private static final int MARGIN = 36;
  private static final int RIGHT_EDGE = WIDTH - MARGIN;
  private static final int FOOTER_Y = HEIGHT - 26;
  /**
   * Rows and the month block must fit above this baseline (612 − 60 = 552), which leaves room for
   * the footer at FOOTER_Y.
   */
  private static final float PAGE_END = HEIGHT - 60;

  /**
   * COLS, WIDTHS and RIGHT line up by index, and row reads WIDTHS for each cell. The widths add to
   * 720, exactly the span between the two margins (792 − 2·36).
   */
  public static final String[] COLS =
      {"Date", "Start", "End", "From", "To", "", "Tolls", "Parking", "Note"}; // [5] set per run's unit
  public static final int[] WIDTHS = {64, 38, 38, 150, 150, 44, 46, 50, 140};
  public static final boolean[] RIGHT = {false, false, false, false, false, true, true, true, false};

  // Content in, PDF file out, in one pass over the JSON worklog payload.
  public static void write(JSONObject data, File pdf) throws IOException {
    PdfDocument pdfDoc = new PdfDocument();
    Pager pager = new Pager(pdfDoc, data);
    // The first page has to start before any drawing because canvas stays null until newPage runs.
    pager.newPage();
    TextPaint title = paint(18, true);
    TextPaint body = paint(10, false);
    TextPaint bold = paint(10, true);

    String unit = data.optString("unit");
    // The label goes on the Pager's own copy of COLS, so the shared array is left unchanged. Any
    // unit other than "km", including a missing one, shows as Miles.
    pager.cols[5] = unit.equals("km") ? "Km" : "Miles";
    pager.canvas.drawText(data.optString("title"), MARGIN, pager.y, title);
    pager.y += 20;
    pager.canvas.drawText(data.optString("period"), MARGIN, pager.y, bold);
    pager.y += 14;
    if (!data.optString("name").isEmpty()) {
      pager.canvas.drawText("Name: " + data.optString("name"), MARGIN, pager.y, body);
      pager.y += 14;
    }
    if (!data.optString("vehicle").isEmpty()) {
      pager.canvas.drawText("Vehicle: " + data.optString("vehicle"), MARGIN, pager.y, body);
      pager.y += 14;
    }
    pager.canvas.drawText("Purpose: Business (drives logged while Work mode was on)", MARGIN, pager.y, body);
    pager.y += 14;
    if (!data.isNull("rate")) {
      pager.canvas.drawText("Mileage rate (entered by the driver): " + data.optString("rate"), MARGIN, pager.y, body);
      pager.y += 14;
    }
    pager.y += 8;

    pager.header();
    JSONArray trips = data.optJSONArray("lines");
    for (int i = 0; trips != null && i < trips.length(); i++) {
      JSONObject t = trips.optJSONObject(i);
      // Each row takes 15 points. When the next row would cross PAGE_END, a new page starts and
      // the column header repeats on it.
      if (pager.y + 15 > PAGE_END) {
        pager.newPage();
        pager.header();
      }
      pager.row(new String[] {t.optString("date"), t.optString("start"), t.optString("end"), t.optString("from"), t.optString("to"), t.optString("distance"), t.optString("tolls"), t.optString("parking"), t.optString("note")}, body, i % 2 == 1);
    }

    JSONArray months = data.optJSONArray("months");
    int months_len = months != null ? months.length() : 0;
    // Keeps the month list and totals together: 14 points per month plus 130 for headings and
    // totals. With 3 months at y 400, 400 + 42 + 130 = 572 exceeds 552, so they move to a new
    // page.
    if (pager.y + months_len * 14 + 130 > PAGE_END) pager.newPage();
    pager.y += 16;
    pager.canvas.drawText("By month", MARGIN, pager.y, bold);
    pager.y += 14;
    for (int i = 0; months != null && i < months.length(); i++) {
      JSONObject mo = months.optJSONObject(i);
      pager.canvas.drawText(mo.optString("label") + ": " + mo.optInt("trips") + " trips, " + mo.optString("distance") + " " + unit, MARGIN, pager.y, body);
      pager.y += 14;
    }
    pager.y += 10;

    pager.canvas.drawText("Totals", MARGIN, pager.y, bold);
    pager.y += 14;
    String sym = data.optString("currency");
    pager.canvas.drawText(
        "Trips: " + data.optInt("trips") + "    Distance: " + data.optString("distance") + " " + unit + "    " + "Tolls: " + sym + data.optString("tolls") + "    Parking: " + sym + data.optString("parking"), MARGIN, pager.y, body);
    pager.y += 14;
    if (!data.isNull("amount")) {
      // y is not advanced after this line because nothing is drawn after it.
      pager.canvas.drawText("Mileage amount at " + data.optString("rate") + ": " + data.optString("amount"), MARGIN, pager.y, bold);
    }

    pager.finish();
    try (FileOutputStream out = new FileOutputStream(pdf)) {
      pdfDoc.writeTo(out);
    } finally {
      pdfDoc.close();
    }
  }

  public static TextPaint paint(float size, boolean bold) {
    TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    p.setTextSize(size);
    p.setColor(Color.BLACK);
    p.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    return p;
  }

  // Page cursor: footer on every page, content drawn top-down.
  public static final class Pager {
    public final PdfDocument doc;
    public final TextPaint small = paint(8, false);
    public final TextPaint head = paint(9, true);
    public final Paint fill = new Paint();
    public final JSONObject report;
    public final String[] cols;
    public PdfDocument.Page page;
    public Canvas canvas;
    public float y;
    public int number;

    public Pager(PdfDocument doc, JSONObject report) {
      this.doc = doc;
      this.report = report;
      this.cols = COLS.clone();
      small.setColor(0xFF555555);
    }

    public void newPage() {
      // finish returns at once when no page is open, so the first call only starts page 1.
      finish();
      number++;
      page = doc.startPage(new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, number).create());
      canvas = page.getCanvas();
      y = 50; // drawText baseline: caps start here
    }

    public void finish() {
      if (page == null) return;
      // Ellipsized to 660 points so a long footer stays clear of the right-aligned page number.
      String footer = TextUtils.ellipsize(report.optString("footer"), small, 660, TextUtils.TruncateAt.END).toString();
      canvas.drawText(footer, MARGIN, FOOTER_Y, small);
      String pg = "Page " + number;
      canvas.drawText(pg, RIGHT_EDGE - small.measureText(pg), FOOTER_Y, small);
      doc.finishPage(page);
      page = null;
    }

    public void header() {
      fill.setColor(0xFFFFE9A8);
      // The band runs from 11 points above to 4 below the baseline and frames the text. Shaded
      // rows use the same band.
      canvas.drawRect(MARGIN, y - 11, RIGHT_EDGE, y + 4, fill);
      row(cols, head, false);
    }

    public void row(String[] cells, TextPaint p, boolean shade) {
      if (shade) {
        fill.setColor(0xFFF4F4F4);
        canvas.drawRect(MARGIN, y - 11, RIGHT_EDGE, y + 4, fill);
      }
      float x = MARGIN;
      for (int i = 0; i < cells.length; i++) {
        // Each column keeps 2 points of padding on each side. For right-aligned cells, pad shifts
        // the text by whatever width the measured text leaves unused.
        float width = WIDTHS[i] - 4;
        String cell = TextUtils.ellipsize(cells[i], p, width, TextUtils.TruncateAt.END).toString();
        float pad = RIGHT[i] ? width - p.measureText(cell) : 0;
        canvas.drawText(cell, x + 2 + pad, y, p);
        x += WIDTHS[i];
      }
      y += 15;
    }
  }
}
