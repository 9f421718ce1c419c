/*
 * Drives the demo payment screen through its views. Before initialisation, every payment view
 * toasts the not-initialised message. After a click on title, each toasts failure, and once
 * PayHelper.paid is set each toasts success. Both static flags are reset around each test because
 * they outlive the activity.
 */
package com.ck.android.app;

import com.punchbox.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CKPayPlatformDemoTest {

    private static final int[] PAYMENTS = { R.id.content, R.id.message, R.id.dialog_edittext };

    private CKPayPlatformDemo screen;

    @Before
    public void start() {
        // Reset before the activity is built, so every test starts uninitialised whatever ran
        // before it.
        CKPayPlatformDemo.INIT = false;
        screen = Robolectric.buildActivity(CKPayPlatformDemo.class).setup().visible().get();
    }

    @After
    public void unpay() {
        PayHelper.paid = false;
    }

    private void tapEachPaymentAndExpect(String toast) {
        for (int id : PAYMENTS) {
            // Cleared before each click, so the assertion sees this click's toast and not one left
            // by an earlier click.
            ShadowToast.reset();
            screen.findViewById(id).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void paymentsNeedInitialisingFirst() {
        tapEachPaymentAndExpect("未初始化，请先初始化插件");

        screen.findViewById(R.id.title).performClick();
        assertEquals("初始化成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(CKPayPlatformDemo.INIT);
    }

    @Test
    public void initialisedPaymentsFailUnpaidAndSucceedPaid() {
        screen.findViewById(R.id.title).performClick();
        tapEachPaymentAndExpect("支付失败！");

        PayHelper.paid = true;
        tapEachPaymentAndExpect("支付成功！");
    }
}
