/*
 * Checks that Translate.tran uses an entry put into lookupTable, translates known phrases inside a
 * longer string, and returns unknown text unchanged.
 */
package com.ixderex.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    @Test
    public void tableHitsPhrasesInsideTextAndUnknownText() {
        Translate.lookupTable.put("Press start", "按开始 Mode");
        // The stored value's English word comes back translated as well.
        assertEquals("按开始 模式", Translate.tran("Press start"));
        assertEquals("游戏地图: 杜凯迪 骇客, 倒计时 10", Translate.tran("Game Mode: Athena FSX 250, Time Left 10"));
        assertEquals("nothing known here", Translate.tran("nothing known here"));
    }
}
