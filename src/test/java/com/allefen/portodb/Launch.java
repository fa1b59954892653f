/*
 * Starts PortoDbActivity with a launcher intent through ScreenTest.start, which returns only once
 * the screen's tasks have finished. It then lays the whole window out at 480 by 800 pixels, draws
 * it into a bitmap saved as a PNG, and prints the visible texts. Layout has to come before
 * drawing, or the views would be drawn at zero size.
 */
package com.allefen.portodb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.allefen.portodb.activity.PortoDbActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: PortoDbActivity as the launcher opens it. Writes target/screens/porto_db.png and
 * prints the texts on the screen. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends ScreenTest {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PortoDbActivity activity = start(PortoDbActivity.class, intent);
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to this size whatever display the host reports, so
        // the picture always matches the 480 by 800 bitmap below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File folder = new File("target/screens");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "porto_db.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView view : views) {
            // isShown also checks every ancestor, so labels inside gone containers are skipped
            // along with empty ones.
            if (view.isShown() && view.getText().length() > 0) {
                System.out.println(view.getText());
            }
        }
    }
}
