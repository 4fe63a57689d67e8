package cn.quavero.gtx.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import cn.quavero.gtx.GTX;
import cn.quavero.gtx.GTXScrip;
import cn.quavero.gtx.GTXScripElement;
import cn.quavero.gtx.stub.PrinterStandIn.Element;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PrintTaskTest extends TaskTestBase {
    static GTXScripElement text(String text, boolean bold, boolean underline) {
        GTXScripElement element = new GTXScripElement(1, text);
        element.setBold(bold);
        element.setUnderline(underline);
        return element;
    }

    /**
     * Black squares on white, with one black diagonal.
     */
    static Bitmap pattern(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean black = (x / 16 + y / 10) % 2 == 0 || x == y;
                bitmap.setPixel(x, y, black ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    List<Element> printed(List<GTXScripElement> elements) {
        taskControl.inputPrintTask(elements, codes::add);
        waitFor(() -> !codes.isEmpty());
        assertEquals(Arrays.asList(1), codes);
        assertEquals(1, printer.jobs.size());
        return printer.jobs.get(0);
    }

    @Test
    public void textPrintsWithItsFlags() throws IOException {
        connectPrinter("QUAVERO GT1");
        Element element = printed(Arrays.asList(text("Hello, 打印机", true, true))).get(0);
        assertEquals("Hello, 打印机", element.text);
        assertTrue(element.bold && element.underline);
    }

    @Test
    public void imageScriptPrintsTheBitmapsDots() throws IOException {
        connectPrinter("QUAVERO GT1");
        Bitmap bitmap = pattern(384, 100);
        Element image = printed(Arrays.asList(new GTXScripElement(5, GTX.doImgScrip(bitmap, 384)))).get(0);
        assertEquals(48, image.widthBytes);
        assertEquals(100, image.height);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 384; x++) {
                assertEquals(x + "," + y, bitmap.getPixel(x, y) == Color.BLACK, image.black(x, y));
            }
        }
    }

    @Test
    public void mixedListPrintsInItsOrder() throws IOException {
        connectPrinter("QUAVERO GT1");
        List<Element> job = printed(Arrays.asList(text("above", false, false),
                new GTXScripElement(5, GTX.doImgScrip(pattern(64, 20), 32)), text("below", false, true)));
        assertEquals(3, job.size());
        assertEquals("above", job.get(0).text);
        assertEquals(4, job.get(1).widthBytes);
        assertEquals(10, job.get(1).height);
        assertTrue(job.get(2).underline && !job.get(2).bold);
    }

    @Test
    public void queuedScriptsPrintOneAfterTheOther() throws IOException {
        connectPrinter("QUAVERO GT1");
        taskControl.inputAutoScrip(new GTXScrip(1, "first", Collections.singletonList(text("first", false, false))));
        taskControl.inputAutoScrip(new GTXScrip(2, "second", Collections.singletonList(text("second", false, false))));
        waitFor(() -> printer.jobs.size() == 2 && taskControl.allTaskLeisure());
        assertEquals("first", printer.jobs.get(0).get(0).text);
        assertEquals("second", printer.jobs.get(1).get(0).text);
    }

    @Test
    public void cubinotePrinterGetsTheWholeJobInOneBody() throws IOException {
        connectPrinter("Cubinote-01");
        assertEquals("whole", printed(Arrays.asList(text("whole", false, false))).get(0).text);
        assertEquals(Arrays.asList(4), printer.commands);
    }

    @Test
    public void printWithNoPrinterOrNoElementsGivesMinus1004() {
        taskControl.inputPrintTask(text("nowhere", false, false), codes::add);
        waitFor(() -> codes.size() == 1);
        taskControl.inputPrintTask(Collections.emptyList(), codes::add);
        waitFor(() -> codes.size() == 2);
        assertEquals(Arrays.asList(-1004, -1004), codes);
    }

    @Test
    public void stopAllTaskEndsThePrintAndItsListenerHearsNothing() {
        connect(device("QUAVERO GT1"));
        // no printer answers, so the print waits
        taskControl.inputPrintTask(text("unanswered", false, false), codes::add);
        waitFor(() -> PrintTask.getPrintTask().count > 0);
        GTX.stopAllTask();
        pause(1000);
        assertTrue(codes.isEmpty());
    }
}
