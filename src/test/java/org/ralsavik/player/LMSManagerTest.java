package org.ralsavik.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LMSManagerTest {
    @Test
    public void quartersAreSetOncePerPositionAndCountedOnce() {
        LMSManager lms = new LMSManager();
        lms.initLMS();
        lms.setLMSValue(64000); // sectors of 2000 ms, quarters of 500 ms

        lms.updateLMSData(0);     // sector 0, quarter 0
        lms.updateLMSData(1999);  // sector 0, quarter 3
        lms.updateLMSData(4700);  // sector 2, quarter 1
        lms.updateLMSData(4900);  // the same quarter again
        for (int position = 10000; position < 12000; position += 500) {
            lms.updateLMSData(position); // all of sector 5
        }
        lms.updateLMSData(64000); // at the duration: dropped
        lms.updateLMSData(70000); // past it: dropped

        assertEquals("902" + "00f" + "0".repeat(26), lms.getLmsData());
        assertEquals(7 * 500, lms.getLearningTime());
        assertEquals(70000, lms.getCurrentPosition());
    }
}
