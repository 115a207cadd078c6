// Stand-in for StatusBarUtil (com.jaeger.library), which no registry serves: only the member this app calls.
package com.jaeger.library;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {
    private StatusBarUtil() {
    }

    /** Colours the status bar with color darkened by statusBarAlpha (0 = unchanged, 255 = black); no-op below API 21. */
    public static void setColor(Activity activity, int color, int statusBarAlpha) {
        // Below API 21 this does nothing; the library also handles API 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(darken(color, statusBarAlpha));
    }

    private static int darken(int color, int alpha) {
        if (alpha == 0) {
            return color;
        }
        float keep = 1 - alpha / 255f;
        int r = (int) (((color >> 16) & 0xff) * keep + 0.5f);
        int g = (int) (((color >> 8) & 0xff) * keep + 0.5f);
        int b = (int) ((color & 0xff) * keep + 0.5f);
        return 0xff << 24 | r << 16 | g << 8 | b;
    }
}
