package bd.globalit.nexora;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Native barcode decoder for camera frames and image files.
 * Primary engine: Google ML Kit Barcode Scanning. ZXing is kept as a complementary
 * engine: every third frame that ML Kit misses is also tried with ZXing, and ZXing is
 * the only engine used if ML Kit is unavailable.
 */
public final class BarcodeScanner {

    private BarcodeScanner() {}

    private static final Object ML_LOCK = new Object();
    private static com.google.mlkit.vision.barcode.BarcodeScanner mlClient;
    private static boolean mlUnavailable = false;

    /** Scratch buffer for the NV21 image handed to ML Kit. Guarded by ML_LOCK. */
    private static byte[] nv21Buf;
    /** Counts ML Kit misses; every third miss gets a ZXing pass. */
    private static int zxingFallbackTick = 0;

    /**
     * Lazily creates one shared ML Kit client under ML_LOCK. If creation throws once,
     * mlUnavailable stays true for the life of the process, and every later call goes straight to
     * ZXing without retrying.
     */
    private static com.google.mlkit.vision.barcode.BarcodeScanner mlClient() {
        synchronized (ML_LOCK) {
            if (mlUnavailable) return null;
            if (mlClient == null) {
                try {
                    BarcodeScannerOptions opts = new BarcodeScannerOptions.Builder()
                            .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                            .build();
                    mlClient = BarcodeScanning.getClient(opts);
                } catch (Throwable t) {
                    // Missing/broken on-device ML module - stick to ZXing forever,
                    // never break scanning.
                    mlUnavailable = true;
                    return null;
                }
            }
            return mlClient;
        }
    }

    private static boolean mlAvailable() {
        return mlClient() != null;
    }

    /** Run ML Kit synchronously (bounded wait) and return first usable raw value, or null. */
    private static String mlDecode(InputImage image) {
        com.google.mlkit.vision.barcode.BarcodeScanner client = mlClient();
        if (client == null || image == null) return null;
        try {
            // Bound the wait so a stalled pipeline can never freeze a live-scan tick.
            List<Barcode> found = Tasks.await(client.process(image), 3, TimeUnit.SECONDS);
            if (found == null) return null;
            for (Barcode b : found) {
                String v = b.getRawValue();
                // A blank raw value falls back to the display value. The first non-blank result in
                // ML Kit's order wins, and it is returned trimmed.
                if (v == null || v.trim().isEmpty()) v = b.getDisplayValue();
                if (v != null && !v.trim().isEmpty()) return v.trim();
            }
            return null;
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the calling thread can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String mlDecodeLuminance(byte[] data, int w, int h) {
        // Clearing the low bit rounds down to even, e.g. 641x481 becomes 640x480, which drops the
        // last column and row.
        int ew = w & ~1, eh = h & ~1; // YUV planes need even dimensions
        if (ew < 40 || eh < 40) return null;
        synchronized (ML_LOCK) {
            int ySize = ew * eh;
            // For 640x480, ySize is 307200 and size is 460800. The 153600 chroma bytes hold 0x80,
            // so ML Kit sees a grey image.
            int size = ySize * 3 / 2; // NV21: Y plane + interleaved VU at 1/4, neutral 0x80
            // The buffer is reused across frames and chroma is filled only on reallocation. This
            // works because later copies write only the first ySize bytes.
            if (nv21Buf == null || nv21Buf.length != size) {
                nv21Buf = new byte[size];
                Arrays.fill(nv21Buf, ySize, size, (byte) 0x80);
            }
            // With an even width the rows are contiguous, so one copy of ySize bytes suffices.
            // With an odd width each row is copied at stride w into stride ew.
            if (ew == w) {
                System.arraycopy(data, 0, nv21Buf, 0, ySize);
            } else {
                for (int y = 0; y < eh; y++) {
                    System.arraycopy(data, y * w, nv21Buf, y * ew, ew);
                }
            }
            InputImage img = InputImage.fromByteArray(nv21Buf, ew, eh, 0, InputImage.IMAGE_FORMAT_NV21);
            // mlDecode runs while ML_LOCK is held, so no other frame can overwrite nv21Buf during
            // the wait of up to 3 seconds. The nested lock taken in mlClient() is reentrant.
            return mlDecode(img);
        }
    }

    private static Map<DecodeHintType, Object> hints() {
        EnumMap<DecodeHintType, Object> m = new EnumMap<>(DecodeHintType.class);
        m.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return m;
    }

    /** Decode a barcode from an 8-bit luminance frame. Returns text, or "" if none. Never throws. */
    public static String scanLuminance(byte[] data, int w, int h) {
        try {
            // Too-small or short input yields "", never null.
            if (data == null || w < 40 || h < 40 || data.length < w * h) return "";
            if (mlAvailable()) {
                String ml = mlDecodeLuminance(data, w, h);
                if (ml != null) return ml;
                // ML Kit missed. Spend a slice of frames on a complementary ZXing pass.
                zxingFallbackTick++;
                // With misses counted 1, 2, 3, only the third miss runs ZXing. When ML Kit is
                // unavailable, every frame goes to ZXing.
                if ((zxingFallbackTick % 3) != 0) return "";
            }
            return zxingScan(data, w, h);
        } catch (Throwable t) {
            return "";
        }
    }

    /** Complementary ZXing passes: full / 90-rotated / inverted, TRY_HARDER, with fallback binarizer. */
    private static String zxingScan(byte[] data, int w, int h) {
        String r = decode(data, w, h, 0, 0, w, h, false);
        if (r != null) return r;
        byte[] rot = rotate90(data, w, h);
        // The rotated buffer is h wide and w tall.
        r = decode(rot, h, w, 0, 0, h, w, false);
        if (r != null) return r;
        // The inverted pass targets light-on-dark codes.
        r = decode(data, w, h, 0, 0, w, h, true);
        return r != null ? r : "";
    }

    /** Decode a barcode from an image file path (gallery photo). Returns text, or "". */
    public static String scanBarcode(String path) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            // Halves until the longer side is at most 2048, e.g. 5000 wide gives sample 4, which
            // is 1250. If the bounds decode fails, outWidth is -1, the loop is skipped and
            // decodeFile returns null.
            int sample = 1;
            while (Math.max(o.outWidth, o.outHeight) / sample > 2048) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = sample;
            Bitmap bmp = BitmapFactory.decodeFile(path, o2);
            if (bmp == null) return "";

            if (mlAvailable()) {
                String ml = mlDecode(InputImage.fromBitmap(bmp, 0));
                if (ml != null) { bmp.recycle(); return ml; }
            }

            // ZXing complementary pass on the same bitmap
            int w = bmp.getWidth(), h = bmp.getHeight();
            byte[] lum = new byte[w * h];
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                bmp.getPixels(row, 0, w, 0, y, w, 1);
                int off = y * w;
                for (int x = 0; x < w; x++) {
                    int px = row[x];
                    // Integer BT.601 luma with alpha ignored, e.g. pure red is 255*299/1000 = 76.
                    lum[off + x] = (byte) (((((px >> 16) & 0xff) * 299 + ((px >> 8) & 0xff) * 587 + (px & 0xff) * 114) / 1000));
                }
            }
            bmp.recycle();
            String z = zxingScan(lum, w, h);
            return z != null ? z : "";
        } catch (Throwable t) {
            return "";
        }
    }

    private static String decode(byte[] lum, int dataW, int dataH, int l, int t, int rw, int rh, boolean invert) {
        // Only the Y plane is read, so a plain luminance buffer of dataW*dataH bytes is enough.
        // The final false means no horizontal flip.
        LuminanceSource base = new PlanarYUVLuminanceSource(
                lum, dataW, dataH, l, t, rw, rh, false);
        LuminanceSource src = invert ? base.invert() : base;
        // HybridBinarizer is tried first, then GlobalHistogramBinarizer. Blank text counts as not
        // found.
        for (int pass = 0; pass < 2; pass++) {
            MultiFormatReader r = new MultiFormatReader();
            try {
                BinaryBitmap bb = new BinaryBitmap(pass == 0 ? new HybridBinarizer(src) : new GlobalHistogramBinarizer(src));
                Result res = r.decode(bb, hints());            // all formats, TRY_HARDER
                String text = res.getText();
                if (text != null && !text.trim().isEmpty()) return text.trim();
            } catch (ReaderException ignored) {
                // not found in this pass
            } finally {
                r.reset();
            }
        }
        return null;
    }

    private static byte[] rotate90(byte[] d, int w, int h) {
        byte[] out = new byte[w * h];
        // Rotates clockwise: source (x,y) lands at row x, column h-1-y. For w=3, h=2, (0,0) goes
        // to out[1].
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out[x * h + (h - 1 - y)] = d[y * w + x];
        return out;
    }
}
