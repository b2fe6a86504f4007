/*
 * Finds the app's launcher activity whose class name ends in the requested screen name and starts
 * it with the launcher's own intent inside a Host. It then drains the started services, prints the
 * window's visible texts and writes its drawing to a PNG. Every launcher entry is printed before
 * the choice is checked, so a run with no match still lists the names to choose from.
 */
package com.mivorio.dev936288.app1072780;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start harness, not a test: `mvn test -Dtest=Launch -Dscreen=NAME` starts the screen NAME the way
 * the launcher does (its MAIN/LAUNCHER intent from AndroidManifest.xml), prints the texts it shows
 * and saves target/screens/NAME.png. Robolectric and Host are the Android host here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Without -Dscreen the suffix below is a lone dot, which no class name ends with, so the
        // run ends in the exception.
        String screen = System.getProperty("screen", "");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        Intent intent = null;
        // Every entry is printed whether or not it matches; when several match, the last one wins.
        for (ResolveInfo info : found) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                // A copy of the MAIN/LAUNCHER intent, so the activity sees the launcher's action
                // and category, plus the new-task flag a launcher start carries.
                intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            System.out.println("launcher entry: " + info.activityInfo.name);
        }
        if (intent == null) {
            throw new IllegalArgumentException("no launcher entry for -Dscreen=" + screen);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The Host exists before the activity is built, so its bind calls find the services and
        // its requests reach the server; closing it after show() stops that server again.
        try (Host host = new Host()) {
            // setup() takes the activity through create, start and resume and makes it visible;
            // host.run() then lets the services it started finish before anything is read.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            host.run();
            show(controller.get(), screen);
        }
    }

    private static void show(Activity activity, String screen) throws Exception {
        System.out.println("title: " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        print(decor);
        // A bitmap needs both sides above zero, so a window with no laid-out size still gets a 1
        // by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // The native graphics mode on the class is what makes this draw real pixels.
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // A hidden view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Walks depth first in child order; buttons and other TextView subclasses print their
        // labels too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
