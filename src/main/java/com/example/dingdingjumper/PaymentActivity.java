/*
 * Shows the device's license status and device code, loads purchasable packages and promotion
 * settings from the server, and turns a chosen package into a paid order that activates the
 * license. After the agreement gate, initPay wires the views and calls loadData, which registers
 * the device and fetches packages on a worker thread; renderPackages then runs on the main thread
 * and stores the promotion fields, firstOrder and bestCoupon. A buy tap goes through confirmBuy,
 * which shows a local price preview, then createOrder, which sends the order request, records
 * pendingOrderNo and starts either the Alipay SDK or an H5 page. queryOrder polls the order and,
 * once it is paid, saves the activation. onResume queries pendingOrderNo again when the user comes
 * back from the payment page.
 */
package com.example.dingdingjumper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.alipay.sdk.app.PayTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付页（充值 / 续费）
 *
 * 首单立减 / 推荐码优惠由服务器下发(promo 字段)。
 * 流程：选套餐 → 填推荐码(首单) → 弹出优惠说明二次确认 →
 *       创建订单 → 支付宝 SDK 支付或打开 H5 付款页 → 查单，支付成功自动激活。
 */
public class PaymentActivity extends AppCompatActivity {

    /**
     * View references are bound in initPay, so they stay null until the agreement has been
     * accepted; onResume checks licenseStatusText for null for this reason.
     */
    private TextView licenseStatusText;
    private TextView deviceCodeText;
    private TextView deviceCodeHint;
    private TextView firstOrderHint;
    private TextView referralLabel;
    private TextView couponHint;
    private TextView contactText;
    private TextView activationCodeText;
    private Button copyActivationButton;
    private EditText referralInput;
    private EditText codeInput;
    private LinearLayout pkgContainer;
    private TextView loadingText;

    /**
     * An empty string means no order is in progress. createOrder's main-thread callback sets it,
     * and it is cleared when the order is paid, when the SDK reports a cancel or a failure, or
     * when the H5 page cannot be opened.
     */
    private String pendingOrderNo = "";
    /**
     * Rebuilt from the "packages" array on every renderPackages call; each entry backs one
     * inflated row and its buy button.
     */
    private final List<JSONObject> packages = new ArrayList<>();
    /**
     * Stays false until the first package response arrives; renderPackages treats a missing
     * "first_order" key as true.
     */
    private boolean firstOrder = false;
    /**
     * The highest-value coupon from the last response, or null if there is none. confirmBuy uses
     * it for the preview and createOrder sends its id under the same day rule.
     */
    private JSONObject bestCoupon = null;

    // 服务器下发的优惠配置（未下发时用默认值）
    private boolean promoFirstEnabled = true;
    /**
     * Amounts are in cents. renderPackages falls back to these same values for keys missing inside
     * a "promo" object, but it keeps the current values when the object is absent altogether.
     */
    private int promoFirstCents = 500;
    private boolean promoReferralEnabled = true;
    private int promoReferralCents = 500;
    private int promoReferrerCouponCents = 800;
    /**
     * A value of zero or less means no day restriction. Otherwise a package needs at least this
     * many days for the first-order and referral discounts, in confirmBuy, in createOrder and in
     * the promoDaysText label.
     */
    private int promoEligibleMinDays = 365;
    // 下载地址（服务器可下发，分享文案里用）
    private String downloadUrl = "https://download.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 未同意协议前先弹协议，同意后再进入支付
        if (!AgreementHelper.isAccepted(this)) {
            AgreementHelper.show(this, new Runnable() {
                @Override
                public void run() {
                    initPay(savedInstanceState);
                }
            });
            return;
        }
        initPay(savedInstanceState);
    }

    private void initPay(Bundle savedInstanceState) {
        setContentView(R.layout.activity_payment);

        licenseStatusText = findViewById(R.id.payLicenseStatusText);
        deviceCodeText = findViewById(R.id.payDeviceCodeText);
        deviceCodeHint = findViewById(R.id.payDeviceCodeHint);
        firstOrderHint = findViewById(R.id.payFirstOrderHint);
        referralLabel = findViewById(R.id.payReferralLabel);
        couponHint = findViewById(R.id.payCouponHint);
        contactText = findViewById(R.id.payContactText);
        activationCodeText = findViewById(R.id.payActivationCodeText);
        copyActivationButton = findViewById(R.id.payCopyActivationButton);
        referralInput = findViewById(R.id.payReferralInput);
        codeInput = findViewById(R.id.payCodeInput);
        pkgContainer = findViewById(R.id.payPkgContainer);
        loadingText = findViewById(R.id.payLoadingText);

        // The displayed device code also works as the user's referral code; the copy and share
        // handlers read it back from this view.
        deviceCodeText.setText(LicenseManager.getDeviceCode(this));
        updateStatusLine();

        findViewById(R.id.payCopyCodeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyText(deviceCodeText.getText().toString(), "设备码已复制");
            }
        });

        // 分享：下载二维码图，和推荐文案一起发给好友
        findViewById(R.id.payShareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The referral line is added only when referrals are enabled. With the defaults it
                // reads "…购买仅限365天套餐，填写我的推荐码 X，你立减5元…", because yuan(500) returns "5".
                String msg = "推荐你用「钉钉跳转器」，到点自动打开钉钉提醒打卡，再也不用担心忘记打卡。\n"
                        + "下载地址：" + downloadUrl + "（长按识别二维码也可下载）";
                if (promoReferralEnabled) {
                    msg += "\n购买" + promoDaysText() + "填写我的推荐码 " + deviceCodeText.getText().toString()
                            + "，你立减" + yuan(promoReferralCents) + "元，我也得优惠券。";
                }
                shareWithQr(msg);
            }
        });

        findViewById(R.id.payRefreshButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The license line is refreshed from local state first, and then the packages and
                // promotions are fetched again from the server.
                updateStatusLine();
                loadData();
            }
        });

        findViewById(R.id.payActivateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank entry is rejected here; otherwise the code goes to
                // LicenseManager.activateWithServer. On success the input is cleared and the
                // status line is redrawn from the newly saved license.
                String code = codeInput.getText().toString().trim();
                if (code.isEmpty()) {
                    Toast.makeText(PaymentActivity.this, "请输入激活码", Toast.LENGTH_SHORT).show();
                    return;
                }
                LicenseManager.activateWithServer(PaymentActivity.this, code, new LicenseManager.ActivateCallback() {
                    @Override
                    public void onResult(boolean ok, String message, String expiry, int days) {
                        if (ok) {
                            Toast.makeText(PaymentActivity.this, "激活成功！到期时间：" + expiry, Toast.LENGTH_LONG).show();
                            codeInput.setText("");
                            updateStatusLine();
                        } else {
                            Toast.makeText(PaymentActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        findViewById(R.id.payAgreementLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgreementHelper.showForView(PaymentActivity.this);
            }
        });

        // 复制激活码（换机时使用）
        copyActivationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty check decides between the "no code yet" hint and copying the code.
                String ac = LicenseManager.getActivationCode(PaymentActivity.this);
                if (ac.isEmpty()) {
                    Toast.makeText(PaymentActivity.this, "还没有激活码，购买后自动生成", Toast.LENGTH_SHORT).show();
                } else {
                    copyText(ac, "激活码已复制，请截图保存，换机时使用");
                }
            }
        });

        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到本页时：
        //  - 有进行中订单 → 查单
        //  - 无进行中订单 → 刷新授权状态
        if (!pendingOrderNo.isEmpty()) {
            // A single request with zero retries, made on return from the browser or the SDK.
            // Before the agreement is accepted no order can exist, so that case always takes the
            // else branch.
            queryOrder(pendingOrderNo, 0);
        } else {
            LicenseManager.refreshAsync(this, new Runnable() {
                @Override
                public void run() {
                    // 协议未同意时页面还没建好
                    if (licenseStatusText != null) updateStatusLine();
                }
            });
        }
    }

    private void loadData() {
        // Clearing the old rows first means stale packages are never shown while a reload is in
        // flight.
        loadingText.setVisibility(View.VISIBLE);
        pkgContainer.removeAllViews();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String err = null;
                try {
                    String dc = LicenseManager.getDeviceCode(PaymentActivity.this);
                    JSONObject reg = new JSONObject();
                    reg.put("device_code", dc);
                    // Registration must succeed before packages are requested. A server refusal
                    // shows the server's error text, or a default message if there is none.
                    JSONObject r = Net.post("/api/register", reg);
                    if (!r.optBoolean("ok")) {
                        err = r.optString("error", "连接服务器失败");
                    } else {
                        // The device code is URL-encoded because it goes into the query string.
                        final JSONObject resp = Net.get("/api/packages?device_code="
                                + URLEncoder.encode(dc, "UTF-8"));
                        // Rendering is posted to the main looper because the views may only be
                        // touched there. renderPackages hides the loading text on success, and the
                        // error runnable below hides it on failure.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                renderPackages(resp);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception, whether from the network, JSON or encoding, collapses into
                    // this one retry hint.
                    err = "网络错误：无法连接服务器，请检查网络后点「刷新」重试";
                }
                if (err != null) {
                    final String fErr = err;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loadingText.setVisibility(View.GONE);
                            Toast.makeText(PaymentActivity.this, fErr, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread. It rebuilds the package rows, then applies the promotion config,
     * the hints, the coupon and the contact line, and finally redraws the license and
     * activation-code views.
     */
    private void renderPackages(JSONObject resp) {
        loadingText.setVisibility(View.GONE);
        packages.clear();
        JSONArray arr = resp.optJSONArray("packages");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                packages.add(arr.optJSONObject(i));
            }
        }
        pkgContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final JSONObject pkg : packages) {
            // Each package gets its own row; the final pkg is captured by its buy listener, so a
            // tap always refers to that row's JSON.
            View row = inflater.inflate(R.layout.item_package, pkgContainer, false);
            TextView nameText = row.findViewById(R.id.pkgNameText);
            TextView priceText = row.findViewById(R.id.pkgPriceText);
            Button buyButton = row.findViewById(R.id.pkgBuyButton);
            nameText.setText(pkg.optString("name"));
            int cents = pkg.optInt("price_cents", 0);
            // Cents are shown as yuan with two decimals: 3650 shows as "¥36.50", and a missing
            // price shows as "¥0.00".
            priceText.setText("¥" + String.format(Locale.CHINA, "%.2f", cents / 100.0));
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmBuy(pkg);
                }
            });
            pkgContainer.addView(row);
        }

        // 首单立减 / 推荐码：由服务器下发
        firstOrder = resp.optBoolean("first_order", true);
        JSONObject promo = resp.optJSONObject("promo");
        if (promo != null) {
            promoFirstEnabled = promo.optBoolean("first_enabled", true);
            promoFirstCents = promo.optInt("first_cents", 500);
            promoReferralEnabled = promo.optBoolean("referral_enabled", true);
            promoReferralCents = promo.optInt("referral_cents", 500);
            promoReferrerCouponCents = promo.optInt("referrer_coupon_cents", 800);
            promoEligibleMinDays = promo.optInt("eligible_min_days", 365);
        }

        // Only a non-empty value replaces downloadUrl, so a blank field keeps the previous or
        // default address for sharing.
        String dlUrl = resp.optString("download_url", "");
        if (!dlUrl.isEmpty()) downloadUrl = dlUrl;

        if (firstOrder && promoFirstEnabled) {
            // With the defaults this reads "🎉 仅限365天套餐，首单立减5元！填写好友推荐码再减5元！".
            firstOrderHint.setText("🎉 " + promoDaysText() + "首单立减" + yuan(promoFirstCents) + "元！"
                    + (promoReferralEnabled ? "填写好友推荐码再减" + yuan(promoReferralCents) + "元！" : ""));
            firstOrderHint.setVisibility(View.VISIBLE);
        } else {
            firstOrderHint.setVisibility(View.GONE);
        }
        // The referral input is shown only for first orders with referrals enabled; hiding it does
        // not clear any text already typed.
        if (firstOrder && promoReferralEnabled) {
            referralLabel.setText("好友推荐码（" + promoDaysText() + "填了再减" + yuan(promoReferralCents) + "元）");
            referralLabel.setVisibility(View.VISIBLE);
            referralInput.setVisibility(View.VISIBLE);
        } else {
            referralLabel.setVisibility(View.GONE);
            referralInput.setVisibility(View.GONE);
        }

        // 设备码同时是你的推荐码：告诉新老用户这个码有什么用
        if (promoReferralEnabled) {
            deviceCodeHint.setText("这是您的设备码，也是您的推荐码：好友购买时填这个码，您得"
                    + yuan(promoReferrerCouponCents) + "元券、好友立减" + yuan(promoReferralCents) + "元");
        } else {
            deviceCodeHint.setText("这是您的设备码：换机解绑时提供给客服即可");
        }

        // 优惠券：取金额最大的一张
        bestCoupon = null;
        // Null entries are skipped and a missing amount counts as 0. Because the comparison is
        // strict, the first of several equal coupons wins: for 500, 800, 800 the first 800 is
        // kept.
        JSONArray ca = resp.optJSONArray("coupons");
        if (ca != null) {
            for (int i = 0; i < ca.length(); i++) {
                JSONObject c = ca.optJSONObject(i);
                if (c == null) continue;
                if (bestCoupon == null || c.optInt("amount_cents", 0) > bestCoupon.optInt("amount_cents", 0)) {
                    bestCoupon = c;
                }
            }
        }
        if (bestCoupon != null) {
            int ed = bestCoupon.optInt("eligible_days", 0); // >0 限购该天数套餐，0 通用
            // For example, 800 cents limited to 365 days gives "您有一张 8.00 元优惠券（仅限365天套餐）…",
            // followed by the valid_until text, which may be empty.
            couponHint.setText("🎟️ 您有一张 " + String.format(Locale.CHINA, "%.2f", bestCoupon.optInt("amount_cents", 0) / 100.0)
                    + " 元优惠券" + (ed > 0 ? "（仅限" + ed + "天套餐）" : "") + "，购买对应套餐时自动使用，"
                    + bestCoupon.optString("valid_until", "") + " 前有效");
            couponHint.setVisibility(View.VISIBLE);
        } else {
            couponHint.setVisibility(View.GONE);
        }

        contactText.setText("客服：" + resp.optString("contact", ""));
        updateStatusLine();
        showMyActivationCode();
    }

    /**
     * Reads the status and remaining time from LicenseManager and picks one of five messages.
     */
    private void updateStatusLine() {
        int st = LicenseManager.getStatus(this);
        long ms = LicenseManager.getRemainingMs(this);
        // Whole days plus one, so a partial day counts as a full day: 36 hours (129,600,000 ms)
        // shows 2 days, and 0 ms shows 1 day.
        long days = (ms / (24L * 60 * 60 * 1000)) + 1;
        // 状态：3 时间被篡改，4 已禁用，0 试用，1 已激活，其它为已到期
        if (st == 3) {
            licenseStatusText.setText("⚠️ 检测到系统时间被修改，请先把手机时间恢复为正确的网络时间");
        } else if (st == 4) {
            licenseStatusText.setText("⛔ 设备已被禁用，请联系客服");
        } else if (st == 0) {
            licenseStatusText.setText("试用期剩余约 " + days + " 天，到期后需购买套餐继续使用");
        } else if (st == 1) {
            licenseStatusText.setText("✅ 已激活，剩余约 " + days + " 天");
        } else {
            licenseStatusText.setText("⏰ 已到期，请购买套餐继续使用");
        }
    }

    /**
     * Hides both the text and the copy button when no activation code is stored; it is called
     * after rendering and again once an order is paid.
     */
    private void showMyActivationCode() {
        String ac = LicenseManager.getActivationCode(this);
        if (ac.isEmpty()) {
            activationCodeText.setVisibility(View.GONE);
            copyActivationButton.setVisibility(View.GONE);
        } else {
            activationCodeText.setText("我的激活码：" + ac + "（换机时使用，请截图保存）");
            activationCodeText.setVisibility(View.VISIBLE);
            copyActivationButton.setVisibility(View.VISIBLE);
        }
    }

    // ============= 下单支付流程 =============

    private void confirmBuy(final JSONObject pkg) {
        // Builds a local price preview for the dialog only. The order request carries the package
        // id, the referral code and the coupon id, never this computed amount.
        final int price = pkg.optInt("price_cents", 0);
        final int days = pkg.optInt("days", 0);
        final String referral = referralInput.getText().toString().trim();

        // 首单立减/推荐码仅限天数不少于 eligible_min_days 的套餐
        boolean eligible = (promoEligibleMinDays <= 0) || (days >= promoEligibleMinDays);
        int firstDiscount = (eligible && firstOrder && promoFirstEnabled) ? promoFirstCents : 0;
        // The referral discount also needs a non-empty input, on top of the first-order and
        // enabled checks.
        int referralDiscount = (eligible && firstOrder && promoReferralEnabled && !referral.isEmpty())
                ? promoReferralCents : 0;
        int couponDiscount = 0;
        if (bestCoupon != null) {
            int ed = bestCoupon.optInt("eligible_days", 0);
            // 券可用条件：通用券(0)，或本单天数 == 券限定天数
            if (ed == 0 || ed == days) {
                couponDiscount = bestCoupon.optInt("amount_cents", 0);
            }
        }
        // The amount is floored at one cent: price 990 minus 500 first-order minus 500 referral
        // gives -10, so 1 cent ("0.01") is shown.
        int payCents = Math.max(1, price - firstDiscount - referralDiscount - couponDiscount);

        StringBuilder sb = new StringBuilder();
        sb.append("套餐：").append(days).append("天\n");
        sb.append("原价：").append(String.format(Locale.CHINA, "%.2f", price / 100.0)).append(" 元\n");
        if (firstDiscount > 0) {
            sb.append("首单立减：-").append(String.format(Locale.CHINA, "%.2f", firstDiscount / 100.0)).append(" 元\n");
        }
        if (referralDiscount > 0) {
            sb.append("推荐码优惠：-").append(String.format(Locale.CHINA, "%.2f", referralDiscount / 100.0)).append(" 元\n");
        }
        if (couponDiscount > 0) {
            sb.append("优惠券：-").append(String.format(Locale.CHINA, "%.2f", couponDiscount / 100.0)).append(" 元\n");
        }
        // The explanatory note appears only when the package misses the day limit and at least one
        // of the two promotions is switched on.
        if (!eligible && (promoFirstEnabled || promoReferralEnabled)) {
            sb.append("\n（首单立减/推荐码优惠仅限").append(promoEligibleMinDays).append("天套餐，本套餐不参与优惠）\n");
        }
        sb.append("实付：").append(String.format(Locale.CHINA, "%.2f", payCents / 100.0)).append(" 元\n\n");
        sb.append("点击「去支付」完成付款：支付成功自动激活；如页面显示收款码，请付款后把订单号发给客服核对激活。");

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("确认购买")
                .setMessage(sb.toString())
                .setPositiveButton("去支付", null)
                .setNegativeButton("取消", null)
                .create();
        // An AlertDialog's buttons exist only once it is shown, so the positive-button handler is
        // attached in onShow. It dismisses the dialog and then starts the order.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        createOrder(pkg, referral);
                    }
                });
            }
        });
        dialog.show();
    }

    private void createOrder(final JSONObject pkg, final String referral) {
        // The worker hands its results to the main-thread runnable through one-element arrays,
        // because anonymous classes can capture only effectively final locals.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String err = null;
                final String[] h5Url = new String[]{null};
                final String[] orderNo = new String[]{null};
                final String[] orderStr = new String[]{null}; // 服务器返回的支付宝支付参数（SDK 用）
                try {
                    JSONObject body = new JSONObject();
                    body.put("device_code", LicenseManager.getDeviceCode(PaymentActivity.this));
                    body.put("package_id", pkg.optInt("id"));
                    // Eligibility is recomputed with the same rule confirmBuy used, so a referral
                    // code is sent only for qualifying first orders.
                    boolean eligible = (promoEligibleMinDays <= 0) || (pkg.optInt("days", 0) >= promoEligibleMinDays);
                    if (eligible && firstOrder && !referral.isEmpty()) {
                        body.put("referral_code", referral);
                    }
                    if (bestCoupon != null) {
                        int ed = bestCoupon.optInt("eligible_days", 0);
                        // The coupon id is attached under the same general-or-exact-days rule as
                        // the preview.
                        if (ed == 0 || ed == pkg.optInt("days", 0)) {
                            body.put("coupon_id", bestCoupon.optInt("id"));
                        }
                    }
                    JSONObject resp = Net.post("/api/order/create", body);
                    if (!resp.optBoolean("ok")) {
                        err = resp.optString("error", "创建订单失败");
                    } else {
                        // optString returns "" for absent keys, so on success these slots are
                        // never null.
                        h5Url[0] = resp.optString("h5_url");
                        orderNo[0] = resp.optString("order_no");
                        orderStr[0] = resp.optString("order_str");
                    }
                } catch (Exception e) {
                    err = "网络错误：创建订单失败，请检查网络";
                }
                final String fErr = err;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (fErr != null) {
                            Toast.makeText(PaymentActivity.this, fErr, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The order number is recorded before payment starts, so onResume can
                        // query it when the user comes back.
                        pendingOrderNo = orderNo[0];
                        // 有支付宝 SDK 支付串且本机装了支付宝 → 用 SDK 支付；
                        // 没装支付宝 / 没拿到支付串 → 打开 H5 付款页
                        if (orderStr[0] != null && !orderStr[0].isEmpty()) {
                            if (isAlipayInstalled()) {
                                alipayPay(orderStr[0], orderNo[0]);
                            } else {
                                Toast.makeText(PaymentActivity.this,
                                        "未检测到支付宝客户端，已改走扫码付款页", Toast.LENGTH_LONG).show();
                                openH5(h5Url[0]);
                            }
                        } else {
                            openH5(h5Url[0]);
                        }
                    }
                });
            }
        }).start();
    }

    private void openH5(String url) {
        // If no activity can open the URL, the exception is caught and pendingOrderNo is cleared,
        // so onResume will not query an order that was never presented.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
            Toast.makeText(this, "支付完成后请返回本应用，将自动激活", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "无法打开浏览器，请稍后重试", Toast.LENGTH_LONG).show();
            pendingOrderNo = "";
        }
    }

    /** 是否装了支付宝客户端 */
    private boolean isAlipayInstalled() {
        try {
            // getPackageInfo throws when the package is not found; any exception here is treated
            // as not installed.
            getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 用支付宝 SDK 拉起支付（后台线程调用，结果回主线程处理）。 */
    private void alipayPay(final String orderStr, final String orderNo) {
        // payV2 blocks until the payment flow returns, so it runs on its own thread and posts the
        // outcome to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The slots default to empty strings; a missing resultStatus leaves null, which
                // matches none of the codes below and lands in the failure branch.
                final String[] rs = new String[]{"", ""};
                try {
                    PayTask task = new PayTask(PaymentActivity.this);
                    Map<String, String> result = task.payV2(orderStr, true);
                    rs[0] = result.get("resultStatus");
                    rs[1] = result.get("memo");
                } catch (Exception e) {
                    Log.w("PaymentActivity", "支付宝支付调用失败", e);
                    rs[0] = "EXCEPTION";
                    rs[1] = e.getClass().getSimpleName() + ": " + e.getMessage();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The first two branches poll the order with 3 retries, which is up to
                        // four requests 1.5 s apart. The cancel branch and the catch-all both
                        // clear pendingOrderNo so onResume does not query again.
                        if ("9000".equals(rs[0])) {
                            Toast.makeText(PaymentActivity.this, "支付成功，正在确认…", Toast.LENGTH_SHORT).show();
                            queryOrder(orderNo, 3);
                        } else if ("8000".equals(rs[0]) || "6004".equals(rs[0])) {
                            Toast.makeText(PaymentActivity.this, "支付结果确认中…", Toast.LENGTH_SHORT).show();
                            queryOrder(orderNo, 3);
                        } else if ("6001".equals(rs[0])) {
                            pendingOrderNo = "";
                            Toast.makeText(PaymentActivity.this, "已取消支付", Toast.LENGTH_SHORT).show();
                        } else {
                            pendingOrderNo = "";
                            Toast.makeText(PaymentActivity.this,
                                    "支付失败：" + (rs[1] != null ? rs[1] : ""), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /** 查询订单状态；仍为 pending 时最多再重试 retries 次。 */
    private void queryOrder(final String orderNo, final int retries) {
        // The loop makes at most retries + 1 requests. It stops early on a server error or on any
        // status other than "pending", and it sleeps 1500 ms between attempts. With 3 retries the
        // requests start at roughly 0, 1.5, 3 and 4.5 seconds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String err = null;
                String status = "";
                final String[] expiry = new String[]{""};
                final int[] days = new int[]{0};
                final String[] code = new String[]{""};
                try {
                    for (int i = 0; i <= retries; i++) {
                        JSONObject resp = Net.get("/api/order/query?order_no=" + orderNo
                                + "&device_code=" + URLEncoder.encode(LicenseManager.getDeviceCode(PaymentActivity.this), "UTF-8"));
                        if (!resp.optBoolean("ok")) { err = resp.optString("error", "查询订单失败"); break; }
                        status = resp.optString("status");
                        expiry[0] = resp.optString("license_expiry", "");
                        days[0] = resp.optInt("days", 0);
                        code[0] = resp.optString("activation_code", "");
                        // Stopping once i reaches retries avoids a pointless sleep after the last
                        // attempt.
                        if (!"pending".equals(status) || i >= retries) break;
                        Thread.sleep(1500);
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupted sleep, replaces a server error
                    // message with this network message.
                    err = "网络错误：查询订单失败";
                }
                final String fErr = err;
                final String fStatus = status;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (fErr != null) {
                            Toast.makeText(PaymentActivity.this, fErr + "，可点「刷新」重试", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if ("paid".equals(fStatus)) {
                            // pendingOrderNo is cleared first so a later onResume won't query
                            // again. The activation is saved before the UI refresh, so
                            // updateStatusLine and showMyActivationCode read the new license, and
                            // loadData then pulls first-order and coupon state from the server
                            // again.
                            pendingOrderNo = "";
                            LicenseManager.saveActivation(PaymentActivity.this,
                                    expiry[0], days[0], code[0]);
                            updateStatusLine();
                            showMyActivationCode();
                            showPaySuccessDialog(expiry[0], code[0]);
                            loadData();
                        } else if ("pending".equals(fStatus)) {
                            Toast.makeText(PaymentActivity.this, "订单还未支付，请先完成付款", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The positive button copies the same code shown in the message, so the user can keep it for a
     * device change.
     */
    private void showPaySuccessDialog(String expiry, final String code) {
        String msg = "✅ 购买成功，已自动激活！\n\n"
                + "到期时间：" + expiry + "\n\n"
                + "激活码：" + code + "\n\n"
                + "请截图保存激活码，换手机时输入此码即可继续使用。";
        new AlertDialog.Builder(this)
                .setTitle("激活成功")
                .setMessage(msg)
                .setPositiveButton("复制激活码", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copyText(code, "激活码已复制，请截图保存");
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    private void copyText(String text, String toast) {
        // The plain-text clip carries the fixed label "text"; each copy replaces the previous
        // primary clip.
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * 连图分享：从服务器拉下载二维码图落盘到 cache/share，经 FileProvider 发 content:// 给好友。
     * 网络拉图放子线程，成功回主线程发带图分享；失败降级为纯文字，不阻断分享。
     */
    private void shareWithQr(final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri qrUri = null;
                String failReason = null;
                try {
                    // The QR image is written to a fixed file under cache/share and overwritten on
                    // every share.
                    File dir = new File(getCacheDir(), "share");
                    if (!dir.exists()) dir.mkdirs();
                    File qrFile = new File(dir, "ddj_download_qr.png");
                    HttpURLConnection conn = (HttpURLConnection)
                            new URL("https://download.example/qrcode.png").openConnection();
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    try {
                        int code = conn.getResponseCode();
                        // Any non-200 response throws, which sends the flow into the text-only
                        // fallback.
                        if (code != 200) throw new Exception("HTTP " + code);
                        // 出错时也要关掉流和连接
                        try (InputStream in = conn.getInputStream();
                             FileOutputStream out = new FileOutputStream(qrFile)) {
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                        }
                    } finally {
                        // The connection is closed in finally, whether the copy succeeds or
                        // throws.
                        conn.disconnect();
                    }
                    // A zero-length download counts as a failure, so an empty image is never
                    // shared.
                    if (qrFile.length() == 0) throw new Exception("空文件");
                    // The authority string must match a FileProvider declared for this package
                    // whose paths cover cache/share; otherwise getUriForFile throws and the share
                    // falls back to text.
                    qrUri = FileProvider.getUriForFile(PaymentActivity.this,
                            getPackageName() + ".fileprovider", qrFile);
                } catch (Exception e) {
                    Log.w("PaymentActivity", "下载分享二维码失败，只分享文案", e);
                    failReason = e.getClass().getSimpleName();
                }
                final Uri fQrUri = qrUri;
                final String fFail = failReason;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the exception's simple class name is shown, and sharing still
                        // continues with text alone.
                        if (fQrUri == null) {
                            // 提示中带上异常类型
                            Toast.makeText(PaymentActivity.this,
                                    "二维码加载失败(" + fFail + ")，已改发文字版", Toast.LENGTH_SHORT).show();
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // When an image is attached the MIME type is image/png and the text is
                        // kept as EXTRA_TEXT, so targets that accept both receive the caption.
                        intent.setType(fQrUri != null ? "image/png" : "text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        if (fQrUri != null) {
                            intent.putExtra(Intent.EXTRA_STREAM, fQrUri);
                            // 授予接收方对图片的临时读权限
                            intent.setClipData(ClipData.newRawUri("ddj_qr", fQrUri));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        try {
                            // Wrapped in try/catch so a missing share target shows a toast instead
                            // of crashing.
                            startActivity(Intent.createChooser(intent, "分享给好友"));
                        } catch (Exception e) {
                            Toast.makeText(PaymentActivity.this, "分享失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    // 分→元 展示：整元去小数（500→"5"，1000→"10"），非整元两位小数
    private static String yuan(int cents) {
        // Beyond the examples above, 550 gives "5.50" and 1 gives "0.01".
        return (cents % 100 == 0) ? String.valueOf(cents / 100)
                : String.format(Locale.CHINA, "%.2f", cents / 100.0);
    }

    // 首单优惠限定天数的展示（eligible_min_days=365 → "仅限365天套餐，"；0=不限定）。
    private String promoDaysText() {
        // Values below zero also produce an empty prefix, matching the eligibility rule that
        // treats them as unrestricted; the prefix is used in the share text, the first-order hint
        // and the referral label.
        return promoEligibleMinDays > 0
                ? ("仅限" + promoEligibleMinDays + "天套餐，") : "";
    }

}
