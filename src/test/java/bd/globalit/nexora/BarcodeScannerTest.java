/*
 * Checks BarcodeScanner against codes drawn with ZXing's MultiFormatWriter. Raw 8-bit luminance
 * frames go to scanLuminance(bytes, width, height) and a PNG path goes to scanBarcode, and each
 * expects the encoded text back, or an empty string when nothing can be read.
 */
package bd.globalit.nexora;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static BitMatrix code(String text, BarcodeFormat format, int w, int h) throws Exception {
        return new MultiFormatWriter().encode(text, format, w, h);
    }

    /** An 8-bit luminance frame of the code: dark modules 0, light 255, or the reverse. */
    private static byte[] frame(BitMatrix m, boolean lightOnDark) {
        byte[] out = new byte[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                out[y * m.getWidth() + x] = (byte) (m.get(x, y) != lightOnDark ? 0 : 255);
        return out;
    }

    @Test
    public void qrFrameDecodesToItsText() throws Exception {
        BitMatrix qr = code("INV-2026-0042", BarcodeFormat.QR_CODE, 200, 200);
        assertEquals("INV-2026-0042", BarcodeScanner.scanLuminance(frame(qr, false), 200, 200));
    }

    @Test
    public void rotatedAndInvertedFramesDecode() throws Exception {
        BitMatrix bar = code("8901234567890", BarcodeFormat.CODE_128, 300, 120);
        byte[] upright = frame(bar, false);
        // Turned 90 degrees: the bars run across a 120 x 300 frame.
        byte[] turned = new byte[upright.length];
        // Rotates clockwise: upright pixel (x, y) moves to row x, column 119 - y of the new frame,
        // so the top-left corner lands at the top-right.
        for (int y = 0; y < 120; y++)
            for (int x = 0; x < 300; x++)
                turned[x * 120 + (119 - y)] = upright[y * 300 + x];
        assertEquals("8901234567890", BarcodeScanner.scanLuminance(turned, 120, 300));

        BitMatrix qr = code("light on dark", BarcodeFormat.QR_CODE, 200, 200);
        assertEquals("light on dark", BarcodeScanner.scanLuminance(frame(qr, true), 200, 200));
    }

    @Test
    public void smallOrShortFramesGiveNothing() throws Exception {
        // Though the writer fits a whole code into 39 x 39 pixels, an empty string is expected.
        // The next frame is one byte short of 100 x 100 and the last is null, and neither call may
        // throw.
        BitMatrix qr = code("x", BarcodeFormat.QR_CODE, 39, 39);
        assertEquals("", BarcodeScanner.scanLuminance(frame(qr, false), 39, 39));
        assertEquals("", BarcodeScanner.scanLuminance(new byte[100 * 100 - 1], 100, 100));
        assertEquals("", BarcodeScanner.scanLuminance(null, 100, 100));
    }

    @Test
    public void imageFileDecodesToItsText() throws Exception {
        BitMatrix qr = code("https://shop.example/p/17", BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++)
                img.setRGB(x, y, qr.get(x, y) ? 0x000000 : 0xFFFFFF);
        // TemporaryFolder deletes the file after the test. The second call names a file that was
        // never written and expects an empty string rather than an exception.
        File png = tmp.newFile("qr.png");
        ImageIO.write(img, "png", png);
        assertEquals("https://shop.example/p/17", BarcodeScanner.scanBarcode(png.getPath()));
        assertEquals("", BarcodeScanner.scanBarcode(new File(tmp.getRoot(), "none.png").getPath()));
    }
}
