package br.com.torvelio.pdvdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app's screens as Android stacks them: what each activity starts shows over it until it finishes. */
public final class Screens {
    private final Deque<Activity> stack = new ArrayDeque<>();
    private final Set<String> services = new HashSet<>();
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();

    /** Stops the services that the screens started. */
    public void stopServices() {
        for (ServiceController<? extends Service> service : running) service.destroy();
    }

    /** Launches the activity of the intent and follows what starts after it, until a screen stays. */
    public Activity launch(Intent intent) throws Exception {
        start(intent);
        return settle();
    }

    /** The activity on top once the looper is idle: started ones are built, finished ones leave; started services run. */
    public Activity settle() throws Exception {
        for (int step = 0; step < 20; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                if (services.add(service.getComponent().getClassName()))
                    running.add(Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1));
            while (!stack.isEmpty() && stack.peek().isFinishing()) stack.pop();
            Intent next = stack.isEmpty() ? null : shadowOf(stack.peek()).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) return stack.peek();
            start(next);
        }
        return stack.peek();
    }

    /**
     * Starts the intent's activity, or, as its launch mode in the manifest says, hands the intent to
     * the one that runs: singleTop when it is on top, singleTask and singleInstance wherever it is in
     * the stack, the screens above it finishing.
     */
    private void start(Intent intent) throws Exception {
        for (Activity running : stack)
            if (!running.isFinishing() && running.getClass().getName().equals(intent.getComponent().getClassName())) {
                int mode = running.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
                if (mode == ActivityInfo.LAUNCH_MULTIPLE || mode == ActivityInfo.LAUNCH_SINGLE_TOP && running != stack.peek()) break;
                while (stack.peek() != running) stack.pop().finish();
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(running, intent);
                return;
            }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** The texts of the views that show, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The dialog that shows over the screens, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Draws the activity's window, and the dialog that shows over it centred, into a PNG. */
    public static File save(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog() != null) {
            View window = dialog().getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
