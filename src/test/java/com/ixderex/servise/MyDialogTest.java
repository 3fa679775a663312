/*
 * Checks MyDialog against Robolectric dialogs and the HMSAgent payment class. Each test launches
 * MyActivity, starts a prompt or payment, runs the main looper, then checks the dialog's text, log
 * lines under the myLog, HMSAgent and Unity tags, and the orders kept in MyActivity.sp.
 * HMSAgent.Pay's answer is static, so unpaid resets it after every test.
 */
package com.ixderex.servise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.huawei.android.hms.agent.HMSAgent;
import com.ixderex.main.MyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyDialogTest {
    @Before
    public void launchGame() {
        Robolectric.buildActivity(MyActivity.class).setup();
    }

    @After
    public void unpaid() {
        // answerPaid(true) in one test would otherwise make payments in later tests succeed.
        HMSAgent.Pay.answerPaid(false);
    }

    static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null cancel skips the negative button check, for one-button dialogs such as the no-ad
     * notice.
     */
    private static AlertDialog shownDialog(String title, String message, String ok, String cancel) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
        assertEquals(ok, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        if (cancel != null) {
            assertEquals(cancel, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        }
        return dialog;
    }

    @Test
    public void rewardOkAsksTheAdServiceAndCancelOnlyDismisses() {
        MyDialog.reward("40000");
        AlertDialog dialog = shownDialog("广告奖励", "看广告获得钞票40,000", "确定", "取消");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Cancel only dismisses: the latest dialog is still the same one and nothing was logged.
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
        assertTrue(logs("myLog").isEmpty());

        MyDialog.reward("40000");
        dialog = shownDialog("广告奖励", "看广告获得钞票40,000", "确定", "取消");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // With no ad available, OK logs that and opens a new one-button notice; no engine message
        // is sent, so no reward is given.
        assertTrue(logs("myLog").contains("showRewardAd: no ad available"));
        assertNotSame(dialog, ShadowAlertDialog.getLatestDialog());
        shownDialog("", "暂无广告", "确定", null);
        assertFalse(logs("Unity").toString().contains("UnitySendMessage"));
    }

    @Test
    public void payPutsThePriceTableInTheRequestAndCachesItUnchecked() {
        // Rows are product id, amount and product name; for example, "40000" must go out with
        // amount=3.00 and the matching product name.
        String[][] table = {{"40000", "3.00", "40000钞票"}, {"80000", "6.00", "80000钞票"},
                {"300000", "15.00", "300000钞票"}, {"650000", "25.00", "650000钞票"}, {"double", "4.00", "永久的获取双倍钞票"}};
        for (String[] product : table) {
            MyDialog.pay(product[0]);
            idle();
            // The newest HMSAgent line is the request for the product just paid for.
            String sent = logs("HMSAgent").get(logs("HMSAgent").size() - 1);
            assertTrue(sent, sent.contains("amount=" + product[1] + "&") && sent.contains("productName=" + product[2] + "&"));
            // Request ids are 22 digits, a hyphen and the product id, for example ending in
            // "-300000".
            assertTrue(sent, sent.matches(".*requestId=\\d{22}-" + product[0] + "&.*"));
        }
        // One cached entry per order, keyed by request id, each holding false, the unchecked mark.
        assertEquals(table.length, MyActivity.sp.getAll().size());
        for (Object checked : MyActivity.sp.getAll().values()) {
            assertEquals(false, checked);
        }
        assertTrue(logs("myLog").contains("0pay: onResult: pay fail=" + HMSAgent.Pay.UNPAID));
    }

    @Test
    public void checkPayQueriesEachUncheckedOrderAndDropsItOnTheFinalFailure() {
        MyDialog.pay("80000");
        idle();
        String requestId = MyActivity.sp.getAll().keySet().iterator().next();
        new MyDialog().checkPay();
        // checkPay logs the request id it queries before any idle; the query's answer only arrives
        // when the looper runs.
        assertTrue(logs("myLog").contains("-1checkPay: reqId===" + requestId));
        idle();
        // UNPAID ends the order: the failure is logged and its entry removed, so a second checkPay
        // finds nothing to check.
        assertTrue(logs("myLog").contains("9checkPay: Pay failed. errorCode=" + HMSAgent.Pay.UNPAID + "  errMsg=order not paid"));
        assertTrue(MyActivity.sp.getAll().isEmpty());

        new MyDialog().checkPay();
        assertTrue(logs("myLog").contains("2checkPay: no pay to check"));
    }

    @Test
    public void aPaidAnswerWithoutTheKeyFailsTheSignatureCheck() {
        HMSAgent.Pay.answerPaid(true);
        MyDialog.pay("double");
        idle();
        idle();
        // A paid answer with no key to check it against fails verification, so the order is
        // dropped and no reward reaches the engine.
        assertTrue(logs("myLog").contains("pay: onResult: pay success and checksign=false"));
        assertTrue(logs("myLog").contains("6checkPay: Failed to verify signature, pay failed"));
        assertTrue(MyActivity.sp.getAll().isEmpty());
        assertFalse(logs("Unity").toString().contains("UnitySendMessage"));
    }

    @Test
    public void exitDialogCancelOnlyDismisses() {
        MyDialog.exitGame("");
        AlertDialog dialog = shownDialog("退出游戏", "确定要退出游戏吗", "确定", "取消");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void paySuccessedRewardsThroughTheEngine() {
        // paySuccessed rewards directly, with no dialog, by sending DoReward with the amount to
        // StoreEvents.
        MyDialog.paySuccessed("650000");
        assertTrue(logs("Unity").contains("UnitySendMessage StoreEvents.DoReward(650000)"));
    }
}
