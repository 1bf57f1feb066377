// The start: Robolectric is the app's host here. This does the host's part and no more: it starts
// the site stand-in, builds MainActivity, runs the main looper until the home feed has loaded,
// prints the texts on screen and writes target/start.png. Run: mvn -q test -Dtest=Start
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telredex.rutube.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Site.start();
        // Native graphics sets up its JNI lookups on the first image decode; doing that here, on
        // the test thread, keeps the app's cover threads from doing it where the lookups fail.
        File primer = File.createTempFile("primer", ".png");
        try (FileOutputStream out = new FileOutputStream(primer)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        android.graphics.BitmapFactory.decodeFile(primer.getPath())
            .compress(Bitmap.CompressFormat.JPEG, 80, new java.io.ByteArrayOutputStream());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        File report = new File(activity.getFilesDir(), "feed-report.txt");
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (report.isFile() && covered(screen)) break;
        }
        print(screen);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /** True once the list shows cards and every cover on screen has its picture. */
    static boolean covered(View view) {
        if (view instanceof ImageView && view.isShown() && view.getTag() != null) return ((ImageView) view).getDrawable() != null;
        if (view instanceof ListView && ((ListView) view).getChildCount() < 2) return false;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (!covered(((ViewGroup) view).getChildAt(i))) return false;
        }
        return true;
    }

    static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
