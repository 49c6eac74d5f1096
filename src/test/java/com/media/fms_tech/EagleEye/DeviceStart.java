package com.media.fms_tech.EagleEye;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as the device's OS would, from the launcher intent, for app.seconds
 * seconds against the portal at app.portal; types app.serial and app.pass into the login screen
 * and taps login when they are given. At the end it prints the screen's texts, the Toasts and the
 * last spoken text, and writes a PNG of the screen. Not a test: run it with -Dtest=DeviceStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceStart {

    @Test
    public void run() throws Exception {
        File storage = new File(System.getProperty("app.storage", "target/device/storage")).getAbsoluteFile();
        DeviceHost host = new DeviceHost(storage, System.getProperty("app.portal", "http://127.0.0.1:18080"));
        host.launchApp();
        String serial = System.getProperty("app.serial", "");
        String pass = System.getProperty("app.pass", "");
        Activity login = host.current.get();
        if (!serial.isEmpty() || !pass.isEmpty()) {
            ((EditText) login.findViewById(R.id.serial_editText)).setText(serial);
            ((EditText) login.findViewById(R.id.pass_editText)).setText(pass);
            login.findViewById(R.id.login_button).performClick();
        }
        long seconds = Long.parseLong(System.getProperty("app.seconds", "60"));
        System.out.println("[device] running " + seconds + " s; external storage: " + storage);
        host.runFor(seconds * 1000);

        Activity screen = host.current.get();
        System.out.println("[device] screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
        for (String toast : host.toasts)
            System.out.println("[device] toast: " + toast);
        System.out.println("[device] last spoken text: " + host.lastSpokenText());
        System.out.println("[device] running services: " + host.services.keySet());
        System.out.println("[device] requests to the OS: " + host.requests);
        File png = new File(System.getProperty("app.screenshot", "target/device/screen.png")).getAbsoluteFile();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[device] screenshot: " + png);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String error = text.getError() == null ? "" : "  (error: " + text.getError() + ")";
            System.out.println("[device] text: " + text.getText() + error);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
