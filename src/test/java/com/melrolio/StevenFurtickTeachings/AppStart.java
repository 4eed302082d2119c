/*
 * Finds each activity that the app's own package registers for the launcher's MAIN action, starts
 * it under Robolectric's native graphics and saves a picture of its window. Each activity is built
 * and taken through its setup lifecycle. The shared Host then runs the services it started and
 * lets the main looper go idle, and only after that is the decor view drawn into a bitmap and
 * written as a PNG named after the activity's simple class name.
 */
package com.melrolio.StevenFurtickTeachings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start under Robolectric, its host here (README): launches each launcher activity of the
 * manifest, lets the main looper settle, and writes target/screens/&lt;Activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Setting the package keeps other packages' launcher activities out of the query; each
        // entry later gets a copy of this intent with its class named explicitly.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        Host host = new Host();
        File dir = new File("target/screens");
        dir.mkdirs();
        for (ResolveInfo entry : entries) {
            ActivityInfo info = entry.activityInfo;
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            // setup() takes the activity through create, start, postCreate, resume and visible, so
            // its window has a laid-out decor view to draw.
            Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClassName(info.packageName, info.name))
                    .setup().get();
            // Runs what the activity started and idles the main looper, so posted work appears in
            // the picture.
            host.pump();
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor's laid-out size; createBitmap rejects a zero width or
            // height.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(dir, type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + png);
        }
    }
}
