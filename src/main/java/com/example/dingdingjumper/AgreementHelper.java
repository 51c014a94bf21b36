/*
 * Gates first use behind a one-time terms dialog and can show the same terms again as read-only
 * text. isAccepted reads a boolean from the "agreement" preferences. show writes that boolean only
 * when the user agrees, then runs the caller's continuation. showForView shows TEXT with a single
 * close button and changes nothing.
 */
package com.example.dingdingjumper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/** 用户协议：首次打开必须同意，支付页可随时查看。 */
public class AgreementHelper {

    /**
     * isAccepted and the accept handler share this file name and key, so renaming either one makes
     * every install read as not accepted.
     */
    private static final String PREFS = "agreement";
    private static final String KEY_ACCEPTED = "accepted";

    private static final String TEXT = "欢迎使用本应用。使用前请阅读并同意以下条款：\n\n"
            + "1. 本应用可免费试用 7 天，试用期满后需购买套餐获得授权继续使用。\n"
            + "2. 授权与本机设备码绑定，仅在本设备有效。\n"
            + "3. 购买后会生成激活码，请妥善保存；更换手机时输入激活码即可继续使用。\n"
            + "4. 付款通过支付宝或 H5 付款页完成，支付成功后自动激活。\n"
            + "5. 如订单已付款但未激活，或有其他订单问题，请联系客服并提供订单号与设备码。";

    /**
     * Defaults to false, so a fresh install or cleared app data reads as not accepted.
     */
    public static boolean isAccepted(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ACCEPTED, false);
    }

    /** 不可取消：同意后记下并继续，不同意则关闭页面。 */
    public static void show(final Activity activity, final Runnable onAccepted) {
        new AlertDialog.Builder(activity)
                .setTitle("用户协议")
                .setMessage(TEXT)
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored with apply before onAccepted runs. Because apply
                        // updates the in-memory preferences at once, the continuation already sees
                        // isAccepted as true.
                        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .edit().putBoolean(KEY_ACCEPTED, true).apply();
                        onAccepted.run();
                    }
                })
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Refusing saves nothing and leaves the flag false.
                        activity.finish();
                    }
                })
                .show();
    }

    /** 只读查看 */
    public static void showForView(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("用户协议")
                .setMessage(TEXT)
                .setPositiveButton("关闭", null)
                .show();
    }
}
