package cn.quavero.gtx.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import cn.quavero.gtx.GTX;
import cn.quavero.gtx.data.ImageData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImageTaskTest {
    final List<Object[]> results = new CopyOnWriteArrayList<>();

    @After
    public void resetFilters() {
        GTX.resetAllImageFilterParam();
    }

    /**
     * Black on the left half, white on the right.
     */
    static Bitmap halves(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        return bitmap;
    }

    static Bitmap gray(int level) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(level, level, level));
        return bitmap;
    }

    /**
     * Asserts that the image has only black and white dots, that its script prints exactly its
     * black ones, and gives the share of black.
     */
    static double blackShare(ImageData imageData) {
        Bitmap bitmap = imageData.getBitmap();
        byte[] raster = Base64.decode(imageData.getScript(), Base64.DEFAULT);
        int widthBytes = raster[0];
        assertEquals((bitmap.getWidth() + 7) / 8, widthBytes);
        assertEquals(bitmap.getHeight(), (raster[1] & 0xFF) | (raster[2] & 0xFF) << 8);
        int black = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
                boolean dot = (raster[3 + y * widthBytes + x / 8] & (0x80 >> (x % 8))) != 0;
                assertEquals(pixel == Color.BLACK, dot);
                black += dot ? 1 : 0;
            }
        }
        return (double) black / (bitmap.getWidth() * bitmap.getHeight());
    }

    static int level(ImageData imageData) {
        return Color.red(imageData.getBitmap().getPixel(5, 5));
    }

    void waitForResult() {
        TaskTestBase.waitFor(() -> !results.isEmpty());
    }

    @Test
    public void syncDitherGivesBlackAndWhiteDotsAtTheWidthAsked() {
        ImageData halves = GTX.doImageToDither(halves(200, 100), null, 96, false);
        assertEquals(96, halves.getBitmap().getWidth());
        assertEquals(48, halves.getBitmap().getHeight());
        assertEquals(0.5, blackShare(halves), 0.03);
        assertEquals(Color.BLACK, halves.getBitmap().getPixel(10, 10));
        assertEquals(Color.WHITE, halves.getBitmap().getPixel(85, 10));
        // a middle gray diffuses into about half black dots, the gray filter's brightness into fewer
        assertEquals(0.5, blackShare(GTX.doImageToDither(gray(128), null, 40, false)), 0.05);
        GTX.setImageFilterParam(0, 64);
        assertEquals(0.25, blackShare(GTX.doImageToDither(gray(128), null, 40, true)), 0.05);
    }

    @Test
    public void syncFilterFollowsItsParametersUntilTheirReset() {
        assertEquals(1.0, blackShare(GTX.doImageFilter(gray(100), 1, null)), 0);
        GTX.setImageFilterParam(2, 90);
        assertEquals(0.0, blackShare(GTX.doImageFilter(gray(100), 1, null)), 0);
        assertEquals(100, level(GTX.doImageFilter(gray(100), 0, null)));
        GTX.setImageFilterParam(0, 50);
        GTX.setImageFilterParam(1, 2);
        assertEquals(122, level(GTX.doImageFilter(gray(100), 0, null)));
        GTX.resetAllImageFilterParam();
        assertEquals(100, level(GTX.doImageFilter(gray(100), 0, null)));
        assertEquals(1.0, blackShare(GTX.doImageFilter(gray(100), 1, null)), 0);
    }

    @Test
    public void toDataFromAPngFileAndFromAFileThatIsNotAnImage() throws IOException {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "halves.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            halves(100, 50).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DoImageToDataAsyncTask task = new DoImageToDataAsyncTask(RuntimeEnvironment.getApplication(), png, 64, null, 1);
        task.execute();
        task.setOnTaskReturnListener((bitmap, script, code) -> results.add(new Object[]{bitmap, script, code}));
        waitForResult();
        assertEquals(1, results.get(0)[2]);
        ImageData imageData = new ImageData((Bitmap) results.get(0)[0], (String) results.get(0)[1]);
        assertEquals(64, imageData.getBitmap().getWidth());
        assertEquals(0.5, blackShare(imageData), 0.03);

        results.clear();
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.png");
        Files.write(text.toPath(), "not an image".getBytes());
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        task = new DoImageToDataAsyncTask(RuntimeEnvironment.getApplication(), text, 64, null, 0);
        task.execute();
        task.setOnTaskReturnListener((bitmap, script, code) -> results.add(new Object[]{bitmap, script, code}));
        waitForResult();
        assertNull(results.get(0)[0]);
        assertNull(results.get(0)[1]);
        assertEquals(-1004, results.get(0)[2]);
    }

    @Test
    public void ditherAndFilterTasksReportOnTheMainThread() {
        DoImageToDitherAsyncTask dither = new DoImageToDitherAsyncTask(RuntimeEnvironment.getApplication(), halves(80, 40), null, 40, false);
        dither.setOnTaskReturnListener((bitmap, script, code) -> results.add(new Object[]{bitmap, script, code, Looper.myLooper()}));
        dither.execute();
        waitForResult();
        assertEquals(1, results.get(0)[2]);
        assertSame(Looper.getMainLooper(), results.get(0)[3]);
        assertEquals(0.5, blackShare(new ImageData((Bitmap) results.get(0)[0], (String) results.get(0)[1])), 0.03);

        results.clear();
        DoImageToFilterAsyncTask filter = new DoImageToFilterAsyncTask(RuntimeEnvironment.getApplication(), gray(100), 1, null);
        filter.setOnTaskReturnListener((bitmap, code) -> results.add(new Object[]{bitmap, code, Looper.myLooper()}));
        filter.execute();
        waitForResult();
        assertEquals(1, results.get(0)[1]);
        assertSame(Looper.getMainLooper(), results.get(0)[2]);
        assertEquals(Color.BLACK, ((Bitmap) results.get(0)[0]).getPixel(0, 0));
    }
}
