// Stand-in for Chromium's WebView print adapter: the renderer can't be had here. It lays out the
// loaded document's text (tags dropped, block tags break lines, table cells set apart by a space)
// in one plain font on pages of the media size that its layout is given, and writes those pages
// as PDF through PDFBox. Plain, not an HTML engine.
package bd.globalit.nexora.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public class PlainTextPrintAdapter extends PrintDocumentAdapter {
    static final float FONT_PT = 10f;
    static final float LEADING_PT = 12f;
    /** The page margin, as a browser's default body margin of 8 CSS pixels (96 per inch). */
    private static final float MARGIN_PT = 6f;
    private static final Pattern HIDDEN = Pattern.compile("(?is)<(head|style|script)\\b.*?</\\1\\s*>");
    private static final Pattern BLOCK = Pattern.compile(
            "(?i)</?(p|div|br|tr|li|h[1-6]|table|thead|tbody|tfoot|ul|ol|hr|header|footer|section|pre|blockquote)\\b[^>]*>");
    private static final Pattern CELL = Pattern.compile("(?i)</?t[dh]\\b[^>]*>");
    private static final Pattern TAG = Pattern.compile("(?s)<[^>]*>");
    /**
     * Only amp, lt, gt, quot, apos, nbsp and numeric references are decoded. Any other named
     * entity, such as &copy;, stays as literal text, where a browser would show its character.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);");

    private final String jobName;
    private final String html;
    private final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private float pageWidthPt;
    private float pageHeightPt;
    private List<List<String>> pages = new ArrayList<>();

    public PlainTextPrintAdapter(String jobName, String html) {
        this.jobName = jobName;
        this.html = html;
    }

    /** The laid-out height in CSS pixels: the lines and the margins above and below them. */
    static int contentHeight(String html) {
        return Math.round((lines(html).size() * LEADING_PT + 2 * MARGIN_PT) * 96f / 72f);
    }

    /** The document's text lines: tags dropped, a line at each block tag, blank lines left out. */
    static List<String> lines(String html) {
        String text = BLOCK.matcher(HIDDEN.matcher(html).replaceAll("")).replaceAll("\n");
        text = TAG.matcher(CELL.matcher(text).replaceAll(" ")).replaceAll("");
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.replaceAll("[ \t\r\f]+", " ").trim();
            if (!line.isEmpty()) lines.add(decode(line));
        }
        return lines;
    }

    private static String decode(String line) {
        Matcher m = ENTITY.matcher(line);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String c;
            switch (e) {
                case "amp": c = "&"; break;
                case "lt": c = "<"; break;
                case "gt": c = ">"; break;
                case "quot": c = "\""; break;
                case "apos": c = "'"; break;
                case "nbsp": c = "\u00A0"; break;
                default: c = new String(Character.toChars(e.startsWith("#x") || e.startsWith("#X")
                        ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        return m.appendTail(sb).toString();
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintAttributes.MediaSize media = newAttributes == null || newAttributes.getMediaSize() == null
                ? PrintAttributes.MediaSize.ISO_A4 : newAttributes.getMediaSize();
        pageWidthPt = media.getWidthMils() * 72f / 1000f;
        pageHeightPt = media.getHeightMils() * 72f / 1000f;
        try {
            List<String> wrapped = new ArrayList<>();
            for (String line : lines(html)) wrap(printable(line), pageWidthPt - 2 * MARGIN_PT, wrapped);
            int perPage = Math.max(1, (int) ((pageHeightPt - 2 * MARGIN_PT) / LEADING_PT));
            pages = new ArrayList<>();
            for (int i = 0; i < wrapped.size(); i += perPage) {
                pages.add(wrapped.subList(i, Math.min(wrapped.size(), i + perPage)));
            }
            if (pages.isEmpty()) pages.add(new ArrayList<>());
        } catch (IOException e) {
            callback.onLayoutFailed(e.toString());
            return;
        }
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(jobName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pages.size()).build(), true);
    }

    /** The font has one plain encoding: what it can't show becomes '?', a no-break space a space. */
    private String printable(String line) {
        StringBuilder sb = new StringBuilder();
        for (char c : line.replace('\u00A0', ' ').toCharArray()) {
            try {
                font.encode(String.valueOf(c));
                sb.append(c);
            } catch (IllegalArgumentException | IOException unencodable) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    private float width(String s) throws IOException {
        return font.getStringWidth(s) / 1000f * FONT_PT;
    }

    /** Breaks a line at spaces to fit the width, and a word longer than the width at its letters. */
    private void wrap(String line, float maxWidth, List<String> out) throws IOException {
        String rest = line;
        while (width(rest) > maxWidth) {
            int cut = rest.length() - 1;
            while (cut > 1 && width(rest.substring(0, cut)) > maxWidth) cut--;
            int space = rest.lastIndexOf(' ', cut);
            if (space > 0) cut = space;
            out.add(rest.substring(0, cut));
            rest = rest.substring(cut).trim();
        }
        out.add(rest);
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            return;
        }
        // pageRanges is not read: every laid-out page is written and ALL_PAGES is reported. The
        // PrintDocumentAdapter contract instead asks for the requested pages and a report of the
        // pages written.
        try (PDDocument doc = new PDDocument()) {
            for (List<String> lines : pages) {
                PDPage page = new PDPage(new PDRectangle(pageWidthPt, pageHeightPt));
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                    text.beginText();
                    text.setFont(font, FONT_PT);
                    text.setLeading(LEADING_PT);
                    text.newLineAtOffset(MARGIN_PT, pageHeightPt - MARGIN_PT - FONT_PT);
                    for (String line : lines) {
                        text.showText(line);
                        text.newLine();
                    }
                    text.endText();
                }
            }
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            doc.save(pdf);
            // The caller owns the descriptor and closes it.
            FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
            pdf.writeTo(out);
            out.flush();
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        }
        callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
    }
}
