/*
 * Launches each screen named in the activity_000_classes array by its class name, or only the
 * names ending in the screen property. For each one it checks that the first row shows the first
 * playlist title, prints the window's texts with the screen title first, and saves a natively
 * rendered PNG. field gives the reflective access to private fields that ScreenMenusTest also uses
 * to reach the playlist.
 */
package nl.aldatia.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Starts a screen as Android starts it, by its class name, prints the texts it shows and writes
 * a screenshot to target/screens/. -Dscreen=Audio456252 picks one screen; both run without it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        String wanted = System.getProperty("screen", "");
        Host host = new Host();
        for (String name : host.app.getResources().getStringArray(R.array.activity_000_classes)) {
            // An empty property matches every name, and a suffix match lets a short class name
            // pick out the full one.
            if (wanted.isEmpty() || name.endsWith(wanted)) {
                Activity screen = host.launch(Class.forName(name).asSubclass(Activity.class)).get();
                RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
                Playlist playlist = (Playlist) field(screen, "playlist");
                assertTrue(name + " shows no rows", list.getChildCount() > 0);
                assertEquals(playlist.get(0).title, Host.texts(list.getChildAt(0)).get(0));

                View window = screen.getWindow().getDecorView();
                List<String> texts = Host.texts(window);
                texts.add(0, screen.getTitle().toString());
                System.out.println(name + " shows: " + String.join(" | ", texts));
                System.out.println(name + " screenshot: " + screenshot(window, screen.getLocalClassName()));
            }
        }
    }

    /**
     * getDeclaredField searches only the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String screenshot(View view, String name) throws IOException {
        // The bitmap takes the view's laid-out size, so the window must already be measured;
        // createBitmap throws if the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates the folder on the first run; the result is ignored, so a folder that already
        // exists is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
