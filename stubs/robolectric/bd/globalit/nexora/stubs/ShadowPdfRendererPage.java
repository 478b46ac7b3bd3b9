// Stand-in for PdfRenderer.Page's native PDF code: PDFBox renders the page, scaled to fill the
// given Bitmap, over what the Bitmap already holds.
package bd.globalit.nexora.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private PDDocument document;
    private int index;
    private PDRectangle box;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        ShadowPdfRenderer shadow = Shadow.extract(renderer);
        this.document = shadow.document;
        this.index = index;
        this.box = document.getPage(index).getMediaBox();
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return Math.round(box.getWidth());
    }

    @Implementation
    protected int getHeight() {
        return Math.round(box.getHeight());
    }

    /** Only the whole page scaled to the whole bitmap, as with a null clip and transform. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
        int w = destination.getWidth(), h = destination.getHeight();
        // The page is drawn on a clear layer first, so that the bitmap's pixels stay where the
        // page has no content.
        BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = layer.createGraphics();
        g.setBackground(new Color(0, true));
        new PDFRenderer(document).renderPageToGraphics(index, g, w / box.getWidth(), h / box.getHeight());
        g.dispose();
        BufferedImage image = toImage(destination);
        g = image.createGraphics();
        g.drawImage(layer, 0, 0, null);
        g.dispose();
        destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {
    }

    static BufferedImage toImage(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return image;
    }
}
