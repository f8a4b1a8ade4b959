package com.ralvadex.cloak;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command: boots the program as its host does, against the REST replacement on
 * loopback, from the launcher to the screen it shows a new user, draws that screen to
 * target/screens/start.png and prints the texts on it. It drives no job. Named *Demo so that the
 * normal test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartDemo extends AccountTestBase {

    @Test
    public void startTheProgram() throws IOException {
        System.out.println("REST replacement: " + server.baseUrl());
        System.out.println("launcher: " + app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .getComponent().getClassName());
        Activity screen = start();

        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screens/start.png");
        assertTrue(png.getParentFile().isDirectory() || png.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screen.getClass().getName() + ", " + bitmap.getWidth() + "x"
                + bitmap.getHeight() + " drawn to " + png.getAbsolutePath());
        printTexts(decor);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
