/*
 * Checks start-up: the app object exists and billing reports to the game once, but ads stay off
 * until the consent dialog is answered, after which ad states 1 and 2 both report 1.
 */
package com.taprun.bubblefarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.GameJavaHelper;
import com.ShadowGameJavaHelper;
import com.fineboost.core.plugin.AppStart;

import org.junit.Test;

public class StartTest extends GameTestBase {
    @Test
    public void startingTheGameStartsBillingAndAdsOnceConsentIsAnswered() {
        start(null);
        assertTrue(AppStart.mApp != null);
        assertEquals(1, java.util.Collections.frequency(ShadowGameJavaHelper.calls, "onIAPResoultCall(1,1,8)"));
        assertEquals("no ads before consent", 0, GameJavaHelper.getAdState(2));

        clickDialog("Agree");
        assertEquals(1, GameJavaHelper.getAdState(1));
        assertEquals(1, GameJavaHelper.getAdState(2));
    }
}
