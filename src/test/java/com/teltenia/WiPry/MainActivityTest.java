/*
 * Checks that launching MainActivity stores that same activity instance as the default context of
 * both helpers, which their null-context calls rely on.
 */
package com.teltenia.WiPry;

import static org.junit.Assert.assertSame;

import com.teltenia.SSIDScannerHelper;
import com.teltenia.osciumaccessory.TelteniaAccessoryManagerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startHandsActivityToBothHelpers() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertSame(activity, SSIDScannerHelper.defaultContext);
        assertSame(activity, TelteniaAccessoryManagerHelper.defaultContext);
    }
}
