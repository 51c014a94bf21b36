/*
 * Exercises the payment screen end to end under Robolectric against a local HTTP server built from
 * stubs/backend.json. Its address goes into api.base before each test, so Net calls reach it. The
 * helpers open the page through the agreement dialog, wait for background replies by idling the
 * main looper, and read dialog and view text. They also press package buy buttons and follow the
 * H5 payment intent. Tests cover agreement gating, price display and cuts, load errors, codes,
 * sharing, coupons, the SDK path and activation after payment.
 */
package com.example.dingdingjumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.Start.idleUntil;
import static stub.Start.texts;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    private JSONObject data;
    private BackendStub server;
    private ActivityController<PaymentActivity> controller;
    private PaymentActivity activity;

    @Before
    public void setUp() throws Exception {
        // data is kept as a field because the server serves this same object. A test can therefore
        // change packages before open() and the page sees the change.
        data = BackendStub.loadData("stubs/backend.json");
        server = new BackendStub(data);
        // Set before any activity is built, because Net reads api.base on every request.
        System.setProperty("api.base", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** 打开支付页；首次打开点「同意」，等加载结束 */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(PaymentActivity.class).setup();
        activity = controller.get();
        // The loading text view exists only once the page content is built. A null view means the
        // agreement dialog is still blocking, so it is accepted here. Later opens in the same test
        // find the acceptance stored and skip this.
        if (activity.findViewById(R.id.payLoadingText) == null) {
            clickDialog(AlertDialog.BUTTON_POSITIVE);
        }
        // The loading text is hidden when the background load ends, whether it succeeded or
        // failed; loadingFailureShowsToast relies on the failure case.
        idleUntil(() -> view(R.id.payLoadingText).getVisibility() == View.GONE);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs what the click posted to the main looper, such as the next dialog or an
        // intent start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private void waitToast(String prefix) throws Exception {
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(prefix));
    }

    /** 点第 row 个套餐的「购买」，返回确认框的文字 */
    private String buy(int row, String referral) {
        ((EditText) view(R.id.payReferralInput)).setText(referral);
        LinearLayout pkgs = view(R.id.payPkgContainer);
        // row is the package's position in the container; with the three packages in the data
        // file, rows 0 to 2 are used.
        pkgs.getChildAt(row).findViewById(R.id.pkgBuyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialogText();
    }

    /** 去支付，等 H5 付款页打开，返回订单号 */
    private String payByH5() throws Exception {
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent h5 = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, h5.getAction());
        // The H5 page opens as a VIEW intent on the server's /pay URL. Its order_no value is the
        // order that markPaid later settles.
        assertTrue(h5.getDataString().startsWith(server.baseUrl() + "/pay?order_no="));
        return h5.getData().getQueryParameter("order_no");
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void agreementGatesThePage() throws Exception {
        activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        assertTrue(dialogText().contains("用户协议"));
        // While the agreement is pending, the page layout is not set, so the package views are
        // absent.
        assertNull(activity.findViewById(R.id.payPkgContainer));
        // 授权同步返回后页面仍未建，不能崩
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // After a refusal the flag stays false and the dialog shows again. open() accepts it, and
        // the page lists the three packages from the data file.
        open();
        assertEquals(3, ((LinearLayout) view(R.id.payPkgContainer)).getChildCount());
        // A second activity in the same test finds the acceptance stored and builds the page
        // without the dialog.
        activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        assertNotNull(view(R.id.payPkgContainer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageShowsPackagesAndPromo() throws Exception {
        open();
        String page = texts(view(R.id.payPkgContainer));
        // texts() joins visible text one line per view, so each package's name is followed by its
        // price on the next line.
        assertTrue(page.contains("月卡\n¥9.90") && page.contains("年卡\n¥36.50"));
        assertTrue(text(R.id.payFirstOrderHint).contains("首单立减5元"));
        assertEquals(View.VISIBLE, view(R.id.payReferralInput).getVisibility());
        assertTrue(text(R.id.payReferralLabel).contains("再减5元"));
        assertTrue(text(R.id.payDeviceCodeHint).contains("您得8元券"));
        assertEquals("客服：微信 pay-support", text(R.id.payContactText));
        // A fresh install is in trial, so the status line starts with the 7-day remainder.
        assertTrue(text(R.id.payLicenseStatusText).startsWith("试用期剩余约 7 天"));
    }

    @Test
    public void loadingFailureShowsToast() throws Exception {
        // The extra /old segment sends every call to an unknown route. The server's error text
        // reaches the toast unchanged, because Net returns 400 replies with JSON bodies normally.
        System.setProperty("api.base", server.baseUrl() + "/old");
        open();
        assertEquals("接口不存在", ShadowToast.getTextOfLatestToast());
        // The connection to port 1 on loopback is expected to be refused, which Net reports as an
        // exception and the page shows as a network-error toast.
        System.setProperty("api.base", "http://127.0.0.1:1");
        view(R.id.payRefreshButton).performClick();
        waitToast("网络错误：无法连接服务器");
    }

    @Test
    public void copiesDeviceCode() throws Exception {
        open();
        view(R.id.payCopyCodeButton).performClick();
        assertEquals(LicenseManager.getDeviceCode(activity), clipboard());
        view(R.id.payCopyActivationButton).performClick();
        // A fresh device has no stored activation code, so copying is refused with a toast.
        assertEquals("还没有激活码，购买后自动生成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTextWithReferralCode() throws Exception {
        open();
        view(R.id.payShareButton).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent carries the actual send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String msg = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(msg.contains("https://download.example/app"));
        assertTrue(msg.contains("推荐码 " + LicenseManager.getDeviceCode(activity)));
        assertEquals("text/plain", send.getType());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("二维码加载失败"));
    }

    @Test
    public void activationCodeRefusedByServer() throws Exception {
        open();
        view(R.id.payActivateButton).performClick();
        // An empty code is rejected at once, before any request, so no waiting is needed.
        assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast());
        ((EditText) view(R.id.payCodeInput)).setText("ABCD1234");
        view(R.id.payActivateButton).performClick();
        // The server rejects every activation, so the status stays in the trial.
        waitToast("激活码无效或已被使用");
        assertTrue(text(R.id.payLicenseStatusText).startsWith("试用期"));
    }

    @Test
    public void agreementLinkShowsText() throws Exception {
        open();
        view(R.id.payAgreementLink).performClick();
        assertTrue(dialogText().contains("激活码"));
        assertTrue(dialogText().contains("关闭"));
    }

    @Test
    public void confirmShowsCutsAndOpensH5() throws Exception {
        // The first package becomes 900 cents and 365 days, which makes it eligible for both cuts.
        // 900 - 500 - 500 is negative, so the amount is floored at 1 cent and shown as 0.01.
        data.getJSONArray("packages").getJSONObject(0).put("price_cents", 900).put("days", 365);
        open();
        // Year package: the 5.00 first-order cut plus the 5.00 referral cut take 36.50 down to
        // 26.50.
        String year = buy(2, "FRIEND01");
        assertTrue(year.contains("首单立减：-5.00 元") && year.contains("推荐码优惠：-5.00 元"));
        assertTrue(year.contains("实付：26.50 元"));
        // The middle package, which gives 90 days, is below the eligible minimum and gets no cut.
        assertTrue(buy(1, "").contains("本套餐不参与优惠"));
        assertTrue(buy(0, "FRIEND01").contains("实付：0.01 元"));
        payByH5();
        assertEquals("支付完成后请返回本应用，将自动激活", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void referralCouponIsShownAndCut() throws Exception {
        open();
        String mine = LicenseManager.getDeviceCode(activity);
        // Plays a second device: FRIEND01 registers and orders package 3 with this device as
        // referrer. markPaid on that order then gives this device a referrer coupon.
        Net.post("/api/register", new JSONObject().put("device_code", "FRIEND01"));
        JSONObject order = Net.post("/api/order/create", new JSONObject().put("device_code", "FRIEND01")
                .put("package_id", 3).put("referral_code", mine));
        server.markPaid(order.getString("order_no"));
        view(R.id.payRefreshButton).performClick();
        // Refreshing reloads the packages, which now list the unused coupon.
        idleUntil(() -> view(R.id.payCouponHint).getVisibility() == View.VISIBLE);
        assertTrue(text(R.id.payCouponHint).contains("8.00 元优惠券（仅限365天套餐）"));
        String year = buy(2, "FRIEND01");
        // Three cuts on the year package: 36.50 - 5.00 - 5.00 - 8.00 = 18.50.
        assertTrue(year.contains("优惠券：-8.00 元") && year.contains("实付：18.50 元"));
    }

    @Test
    public void alipaySdkUnpaidDropsOrder() throws Exception {
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        open();
        // Installed after the page is open. With this package present, confirming takes the SDK
        // path: the test expects a failure toast and no started intent.
        shadowOf(activity.getPackageManager()).installPackage(alipay);
        buy(0, "");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        waitToast("支付失败");
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // 订单已丢弃：回到本页不再查单
        controller.pause().resume();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付失败"));
    }

    @Test
    public void returningAfterPaymentActivates() throws Exception {
        open();
        buy(1, "");
        String orderNo = payByH5();
        // Each resume queries the pending order. The server answers pending until markPaid is
        // called.
        controller.pause().resume();
        waitToast("订单还未支付");

        server.markPaid(orderNo);
        controller.pause().resume();
        // After markPaid the next resume finds the order paid, saves the licence and hides the
        // first-order hint. The middle package gives about 90 days.
        idleUntil(() -> text(R.id.payLicenseStatusText).startsWith("✅ 已激活，剩余约 90 天")
                && view(R.id.payFirstOrderHint).getVisibility() == View.GONE);
        String code = LicenseManager.getActivationCode(activity);
        assertFalse(code.isEmpty());
        assertTrue(text(R.id.payActivationCodeText).contains(code));
        assertTrue(dialogText().contains("激活成功"));
        view(R.id.payCopyActivationButton).performClick();
        assertEquals(code, clipboard());
    }
}
