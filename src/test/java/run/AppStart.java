/*
 * Instead of building a known activity, the test looks up the launcher entry through the package
 * manager, as a home screen would. It takes the first match and builds it by class name. It then
 * walks the decor view's tree to print every visible, non-empty text, and draws the same tree into
 * a bitmap saved as a PNG. A manifest with no launcher entry ends the test early with a message,
 * and the test passes. Nothing is asserted; the output is the printed texts and the file.
 */
package run;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as Android does: the manifest's Application, then its
 * MAIN/LAUNCHER activity. Prints the texts the screen shows and saves target/screen.png.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    System.out.println("Application: " + app.getClass().getName());
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    // When several activities match, only the first is started.
    List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
    if (found.isEmpty()) {
      System.out.println("The manifest has no MAIN/LAUNCHER activity.");
      return;
    }
    String name = found.get(0).activityInfo.name;
    System.out.println("Launcher: " + name);
    // NEW_TASK matches a launch from outside any existing task, as a launcher does it.
    launcher.setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    @SuppressWarnings("unchecked")
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
    Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
    View root = activity.getWindow().getDecorView();
    printTexts(root);
    // A view that was never laid out has width or height 0, and createBitmap rejects a side of 0.
    // Each side is therefore at least 1, so a 0×0 decor view gives a 1×1 bitmap.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
        Bitmap.Config.ARGB_8888);
    root.draw(new android.graphics.Canvas(bitmap));
    // The path is relative to the working directory, which under Maven is the module folder. If
    // target does not exist, FileOutputStream throws and the test fails.
    File png = new File("target/screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality value of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }

  static void printTexts(View view) {
    // isShown is false when the view or any of its ancestors is not visible. A hidden group's
    // whole subtree is therefore skipped, and the depth-first walk goes no deeper there.
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
