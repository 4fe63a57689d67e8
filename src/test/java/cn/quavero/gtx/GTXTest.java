/*
 * Checks that a guarded GTX call refuses through its listener instead of acting. printText answers
 * -1002 before init, and -1001 after init with an AK that was never verified. Robolectric supplies
 * the application that init needs.
 */
package cn.quavero.gtx;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GTXTest {
    @Test
    public void guardedCallsAnswerBeforeInitAndWhileTheAkIsUnverified() {
        List<Integer> codes = new ArrayList<>();
        GTX.printText(codes::add, "hello", false, false, null);
        GTX.init(RuntimeEnvironment.getApplication(), "unverified-ak");
        GTX.printText(codes::add, "hello", false, false, null);
        assertEquals(Arrays.asList(-1002, -1001), codes);
    }
}
