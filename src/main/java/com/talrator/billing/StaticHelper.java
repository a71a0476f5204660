/*
 * Shows a dialog asking the player to confirm leaving the game. Confirming notifies the callback
 * and then finishes the activity together with those below it that share its affinity. Cancelling
 * only notifies the callback.
 */
package com.talrator.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class StaticHelper {

    public static void showMySDKExitConfirmDialog(final Activity activity, final TalraTorExitCallback callback) {
        // Because the dialog is not cancellable, back or an outside tap cannot close it, so one of
        // the two buttons always ends it.
        new AlertDialog.Builder(activity)
                .setMessage("确定要退出游戏吗?")
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.launchOnConfirmExit();
                        activity.finishAffinity();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.launchOnCancelExit();
                    }
                })
                .show();
    }
}
