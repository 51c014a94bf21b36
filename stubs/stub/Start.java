/*
 * Opens the payment screen under Robolectric against a local server, accepts the agreement, prints
 * the visible text and saves a screenshot. idleUntil idles the main looper every 20 ms until the
 * condition holds or 10 seconds pass. texts collects visible text depth-first, one line per view.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.dingdingjumper.PaymentActivity;
import com.example.dingdingjumper.R;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 启动（宿主的部分）：Robolectric 在本机充当 Android，像桌面启动器一样打开 PaymentActivity；
 * 后台是 stubs/ 里的替身 BackendStub。打印屏幕内容，截图写到 target/start.png。
 * 运行：mvn -q test -Dtest=Start（-Dapi.base=... 可指向别的地址，-Dstub.data=... 换数据文件）
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BackendStub server = new BackendStub(BackendStub.loadData(System.getProperty("stub.data", "stubs/backend.json")));
        if (System.getProperty("api.base") == null) System.setProperty("api.base", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, launch).setup().get();

        Dialog agreement = ShadowDialog.getLatestDialog();
        System.out.println("==== 首次打开 ====\n" + texts(agreement.getWindow().getDecorView()));
        ((AlertDialog) agreement).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> activity.findViewById(R.id.payLoadingText).getVisibility() == View.GONE);
        System.out.println("==== 点「同意」后 ====\n" + texts(activity.getWindow().getDecorView()));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("==== 提示 ====\n" + ShadowToast.getTextOfLatestToast());
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }

    /** 让主线程处理后台线程发来的消息，直到条件成立（最多 10 秒） */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("等待超时");
            Thread.sleep(20);
        }
    }

    /** 屏幕上可见的文字，一行一个 */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) sb.append(s).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
