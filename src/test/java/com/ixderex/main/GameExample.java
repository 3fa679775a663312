/*
 * Launches the host activity and calls MyDialog's static entry points in the order a game would:
 * reward prompt accepted, a purchase, a payment check and the exit prompt dismissed. It prints the
 * log lines under the myLog, Unity and HMSAgent tags and a few Translate.tran results, with no
 * assertions, so its output is for reading.
 */
package com.ixderex.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.ixderex.servise.MyDialog;
import com.ixderex.utils.Translate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the game's Java side in Robolectric and does what the game's Unity scripts do. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void playTheScriptsPart() {
        Robolectric.buildActivity(MyActivity.class).setup();
        MyDialog.reward("40000");
        // Each prompt must be answered through press before the next call, since press always acts
        // on the latest dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        MyDialog.pay("300000");
        new MyDialog().checkPay();
        MyDialog.exitGame("");
        press(DialogInterface.BUTTON_NEGATIVE);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("myLog") || item.tag.equals("Unity") || item.tag.equals("HMSAgent")) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
        for (String text : new String[] {"Game Mode", "Time Left 0:30", "Close call!", "Hello"}) {
            System.out.println("Translate.tran(\"" + text + "\") = " + Translate.tran(text));
        }
    }

    private static void press(int button) {
        // Prints the latest dialog's title, message and both button labels, then clicks the chosen
        // button; idling the main looper runs the work that click posted before the next step.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] -> pressed "
                + dialog.getButton(button).getText());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
