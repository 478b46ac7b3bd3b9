/*
 * Checks NexoraActivity.printHtml end to end. Each case prints HTML, steps the main looper until
 * ShadowPrintManager's last job ends, then reads the media size the job was given and the saved
 * PDF through PDFBox. Pages with no @page size come out on A4, while @page sizes drive a
 * fixed-size label and receipts whose width is the paper's and whose height follows the content.
 */
package bd.globalit.nexora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.print.PrintAttributes.MediaSize;
import android.print.PrintJob;

import bd.globalit.nexora.stubs.ShadowPrintManager;

import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PrintHtmlTest {
    private ActivityController<NexoraActivity> controller;

    @Before
    public void launch() {
        // Reset before the activity starts, so nothing left from an earlier test counts as this
        // test's job.
        ShadowPrintManager.reset();
        controller = Robolectric.buildActivity(NexoraActivity.class).setup();
    }

    /** Prints as the Qt side does and runs the main looper until the print stand-in is done. */
    private static PrintJob print(String title, String html) throws Exception {
        // Reset per call, because a test may print more than once and each check must see only its
        // own job.
        ShadowPrintManager.reset();
        assertTrue(NexoraActivity.printHtml(title, html));
        // Up to 200 rounds of 100 ms looper time plus 10 ms of real sleep. Idling moves only the
        // main looper, and the sleep gives work on other threads time to finish. A job that ends
        // failed stops the loop and fails the test at once.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            PrintJob job = ShadowPrintManager.lastJob;
            if (job != null && (job.isCompleted() || job.isFailed())) {
                assertTrue(job.isCompleted());
                return job;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no print job ended");
    }

    private static PDRectangle page() throws Exception {
        try (PDDocument doc = Loader.loadPDF(ShadowPrintManager.lastJobFile)) {
            // Every case expects the whole document on a single page, however long a receipt gets.
            assertEquals(1, doc.getNumberOfPages());
            return doc.getPage(0).getMediaBox();
        }
    }

    private static String receipt(int paperMm, int items) {
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i <= items; i++) rows.append("<tr><td>Item ").append(i).append("</td><td>10.00</td></tr>");
        return "<html><head><style>@page { size: " + paperMm + "mm auto; margin: 0 }</style></head>"
                + "<body><div>Nexora Shop</div><table>" + rows + "</table><div>Thank you</div></body></html>";
    }

    @Test
    public void documentsPrintOnA4PortraitAndBalanceSheetsLandscape() throws Exception {
        print("Invoice 1042", "<html><body><h1>Invoice 1042</h1><p>Rice 5kg &amp; oil</p></body></html>");
        // This HTML has no @page rule, so the invoice goes on portrait A4, whose 210 mm width is
        // 595.3 pt. The text check shows &amp; rendered as a plain ampersand.
        assertEquals(MediaSize.ISO_A4, ShadowPrintManager.lastJobAttributes.getMediaSize());
        assertEquals(595, Math.round(page().getWidth()));
        try (PDDocument doc = Loader.loadPDF(ShadowPrintManager.lastJobFile)) {
            assertTrue(new PDFTextStripper().getText(doc).contains("Rice 5kg & oil"));
        }

        print("Balance Sheet 2026", "<p>Assets</p>");
        MediaSize landscape = ShadowPrintManager.lastJobAttributes.getMediaSize();
        // The balance sheet's width in mils equals A4's height, which is A4 turned, so its page is
        // 297 mm or 841.9 pt wide.
        assertEquals(MediaSize.ISO_A4.getHeightMils(), landscape.getWidthMils());
        assertEquals(842, Math.round(page().getWidth()));
    }

    @Test
    public void labelPrintsOnItsPageSize() throws Exception {
        print("Label", "<style>@page { size: 50mm 30mm }</style><div>SKU-778899</div>");
        MediaSize size = ShadowPrintManager.lastJobAttributes.getMediaSize();
        // 50 mm is 1968.5 mils, rounded to 1969, and 30 mm is 1181.1, rounded to 1181. In points
        // they are 141.7 and 85.0.
        assertEquals(1969, size.getWidthMils());
        assertEquals(1181, size.getHeightMils());
        assertEquals(142, Math.round(page().getWidth()));
        assertEquals(85, Math.round(page().getHeight()));
    }

    @Test
    public void thermalReceiptIsOnePageOfThePaperWidthAndTheContentHeight() throws Exception {
        print("Receipt", receipt(80, 5));
        PDRectangle shortReceipt = page();
        // 80 mm is 226.8 pt, yet the width must be exactly 227, and 58 mm's 164.4 pt exactly 164,
        // so the saved width is a whole number of points.
        assertEquals(227f, shortReceipt.getWidth(), 0f);

        print("Receipt", receipt(80, 25));
        PDRectangle longReceipt = page();
        assertEquals(227f, longReceipt.getWidth(), 0f);
        // Twenty more rows must add over 100 pt of height while staying on one page.
        assertTrue(longReceipt.getHeight() > shortReceipt.getHeight() + 100);

        print("Receipt", receipt(58, 5));
        assertEquals(164f, page().getWidth(), 0f);
    }

    @Test
    public void receiptWithoutInkFallsBackToThePageSizedFromTheContentHeight() throws Exception {
        StringBuilder blank = new StringBuilder("<style>@page { size: 80mm auto }</style>");
        for (int i = 0; i < 60; i++) blank.append("<div>&nbsp;</div>");
        print("Receipt", blank.toString());
        MediaSize size = ShadowPrintManager.lastJobAttributes.getMediaSize();
        // 60 lines of 16 CSS px and the body's 8 px margins: 976 / 96 + 0.16 inches.
        assertEquals("NEXORA_80MM_10327", size.getId());
        assertEquals(3150, size.getWidthMils());
        // 10327 mils at 72 pt per inch is 743.5 pt, so the page height must round to 744.
        assertEquals(Math.round(10327 * 72 / 1000f), Math.round(page().getHeight()));
    }

    @Test
    public void nothingPrintsWithBlankHtmlOrWithoutActivity() {
        assertFalse(NexoraActivity.printHtml("Invoice", "  "));
        assertFalse(NexoraActivity.printHtml("Invoice", null));
        controller.pause().stop().destroy();
        assertFalse(NexoraActivity.printHtml("Invoice", "<p>x</p>"));
        // Six seconds of looper time lets anything delayed run, and still no job may appear.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(ShadowPrintManager.lastJob);
    }
}
