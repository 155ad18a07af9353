/*
 * Stand-in for the device's PDF writer (the framework's PdfDocument draws through the native
 * graphics library, which Robolectric lacks): a Robolectric shadow of
 * android.graphics.pdf.PdfDocument. Each page's canvas keeps the text drawn on it, and writeTo puts
 * out a plain PDF with that text where it was drawn (Helvetica at the paint's size); shapes and
 * images are left out.
 */
package app.quadetix.natives;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dalvik.system.CloseGuard;

@Implements(PdfDocument.class)
public class ShadowPdfDocument
{
  @RealObject
  private PdfDocument mReal;
  private final List<PdfDocument.PageInfo> mInfos = new ArrayList<>();
  private final List<StringBuilder> mPages = new ArrayList<>();
  private TextCanvas mCurrent;

  /** A canvas that writes the text drawn on it as PDF text operators. */
  private static final class TextCanvas extends Canvas
  {
    final StringBuilder mOps = new StringBuilder();
    final int mHeight;

    TextCanvas(int height)
    {
      mHeight = height;
    }

    /**
     * Only this drawText overload keeps anything: other overloads, shapes and images leave nothing
     * in the output, unlike the framework's PdfDocument, which writes all drawing. Characters
     * above 255 become "?".
     */
    @Override
    public void drawText(String text, float x, float y, Paint paint)
    {
      final StringBuilder s = new StringBuilder();
      for (char c : text.toCharArray())
        s.append(c == '(' || c == ')' || c == '\\' ? "\\" + c : c < 256 ? String.valueOf(c) : "?");
      mOps.append(String.format(Locale.US, "BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET\n",
                                paint.getTextSize(), x, mHeight - y, s));
    }
  }

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo info)
  {
    // There is no check that the previous page was finished. The framework throws when a page is
    // already started.
    mCurrent = new TextCanvas(info.getPageHeight());
    mInfos.add(info);
    return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                                             ClassParameter.from(Canvas.class, mCurrent),
                                             ClassParameter.from(PdfDocument.PageInfo.class, info));
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page)
  {
    // The page argument is ignored: whichever page was started last is finished. The framework
    // throws when the argument is not the current page.
    mPages.add(mCurrent.mOps);
    mCurrent = null;
  }

  @Implementation
  protected List<PdfDocument.PageInfo> getPages()
  {
    return new ArrayList<>(mInfos);
  }

  /** Objects: 1 catalog, 2 page tree, 3 font, then a page and its content for each page. */
  @Implementation
  protected void writeTo(OutputStream out) throws IOException
  {
    final ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    final List<Integer> offsets = new ArrayList<>();
    write(pdf, "%PDF-1.4\n");
    final StringBuilder kids = new StringBuilder();
    for (int i = 0; i < mPages.size(); i++)
      kids.append(4 + 2 * i).append(" 0 R ");
    final List<String> objects = new ArrayList<>(List.of(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [" + kids + "] /Count " + mPages.size() + " >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
    for (int i = 0; i < mPages.size(); i++)
    {
      final PdfDocument.PageInfo info = mInfos.get(i);
      objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth() + " " + info.getPageHeight()
                  + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
      final byte[] ops = mPages.get(i).toString().getBytes(StandardCharsets.ISO_8859_1);
      objects.add("<< /Length " + ops.length + " >>\nstream\n" + new String(ops, StandardCharsets.ISO_8859_1)
                  + "endstream");
    }
    for (int i = 0; i < objects.size(); i++)
    {
      offsets.add(pdf.size());
      write(pdf, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
    }
    final int xref = pdf.size();
    final StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
    for (int offset : offsets)
      tail.append(String.format(Locale.US, "%010d 00000 n \n", offset));
    tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
        .append(xref).append("\n%%EOF\n");
    write(pdf, tail.toString());
    pdf.writeTo(out);
  }

  @Implementation
  protected void close()
  {
    ReflectionHelpers.<CloseGuard>getField(mReal, "mCloseGuard").close();
  }

  private static void write(ByteArrayOutputStream out, String s)
  {
    out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
  }
}
