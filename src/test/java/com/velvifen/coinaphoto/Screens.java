/*
 * Shared helpers for the Robolectric tests. They reuse the current StandInServer or start one on
 * PORT, build services and activities through Robolectric's controllers, and follow the intent a
 * screen started last. The server answers on its own thread, so waitFor idles the main looper in a
 * loop until a condition holds. The visible texts come from a walk of the decor view tree. png
 * makes one-colour images with ImageIO, and signIn waits for Backend's callback through waitFor
 * and then stores the login on App.
 */
package com.velvifen.coinaphoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.velvifen.coinaphoto.loaders.Backend;

import com.velvifen.coinaphoto.services.LoadingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in server on the port of the app's setting, screens started as
 * Android starts them, waiting for the server's answers on the main looper, and the visible texts.
 */
public class Screens {

    public static final int PORT = 8089;

    public static StandInServer server() throws Exception {
        // Only when no server is current is a new one started on PORT, so every test in the same
        // JVM talks to one server.
        StandInServer server = StandInServer.current();
        return server != null ? server : StandInServer.start(PORT);
    }

    /** Creates LoadingService as Android would and hands its binder to whoever binds to it. */
    public static void hostLoadingService() {
        // The intent is built from the application context so that its component names
        // LoadingService; bindService calls are matched against that component.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadingService.class);
        // create() runs onCreate before onBind is asked for the binder.
        LoadingService service = Robolectric.buildService(LoadingService.class, intent).create().get();
        // Only binds made after this call receive the service's binder, so it has to run before a
        // screen that binds is launched.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                intent.getComponent(), service.onBind(intent));
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        // setup() drives create, start, postCreate, resume and visible, so views can be looked up
        // at once. The controller is dropped, so no later lifecycle step is driven.
        return controller.setup().get();
    }

    /** Starts the activity that the given one started last, with that intent. */
    public static Activity next(Activity from) {
        // getNextStartedActivity removes the intent it returns. Repeated calls therefore walk the
        // started intents in order and give null once they are used up.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (the server answers on a background thread). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 seconds of wall-clock time, because the server thread runs in real
        // time and not on the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first lets callbacks posted by a background answer run before the check. The
            // condition is also tested once more before the deadline is compared, so a condition
            // met on the last pass still returns.
            ShadowLooper.idleMainLooper();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            // The pause gives the server thread time between passes.
            Thread.sleep(20);
        }
    }

    public static void waitForText(final Activity activity, final String text) throws Exception {
        try {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The check runs on the joined list string. A text can therefore match inside
                    // one item or across two items joined by ", ".
                    return texts(activity).toString().contains(text);
                }
            });
        } catch (AssertionError e) {
            // The timeout is rethrown with the texts that were visible, which shows what the
            // screen held instead.
            throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName() + ": " + texts(activity));
        }
    }

    public static String text(Activity activity, int id) {
        // The value is trimmed the same way collect trims, so it compares equal to an entry of
        // texts.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    public static void waitForToast(final String text) throws Exception {
        // Only the latest toast counts. A matching toast that was followed by another never
        // satisfies the wait.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Scrolls every list and grid on the screen to its last row, as a person scrolling down would. */
    public static void scrollToEnd(Activity activity) {
        scrollToEnd(activity.getWindow().getDecorView());
        // Idling runs the layout and scroll work that setSelection posted before the caller reads
        // the screen.
        ShadowLooper.idleMainLooper();
    }

    private static void scrollToEnd(View view) {
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null)
            ((AbsListView) view).setSelection(((AbsListView) view).getAdapter().getCount() - 1);
        // The walk also continues into a list's own children, so nested lists are reached too.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                scrollToEnd(group.getChildAt(i));
        }
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so the walk returns before it
        // recurses.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // getGlobalVisibleRect is false for a view that is clipped away entirely, so list rows
        // scrolled off the screen are skipped.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            // Blank or whitespace-only texts are left out, so a texts list holds only readable
            // strings.
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }

    /** A small PNG of one colour, as a camera or gallery would hand one over. */
    public static byte[] png(int rgb) throws Exception {
        // The default size is 64 by 48 pixels.
        return png(rgb, 64, 48);
    }

    public static byte[] png(int rgb, int width, int height) throws Exception {
        // TYPE_INT_RGB has no alpha, so the top byte of rgb has no effect.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Signs in through the app's Backend and keeps the login as SignInHelper does after a login. */
    public static void signIn(String email, String password) throws Exception {
        // A one-element array lets the anonymous callback hand back its result. null means no
        // answer yet, "ok" means success, and any other value is the error text. An onError(null)
        // leaves it null, and waitFor then times out.
        final String[] result = new String[1];
        Backend.signIn(email, password, new Backend.SignInCallback() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onError(String error) {
                result[0] = error;
            }
        });
        // The callback may be posted to the main looper, which waitFor idles on each pass.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        if (!"ok".equals(result[0]))
            throw new AssertionError(result[0]);
        // The application must be App for this cast to succeed.
        App app = (App) App.getAppContext();
        app.setUsername(email);
        app.setPassword(password);
        app.setLastLoginProvider("website");
        // the tutorial was seen on an earlier start
        app.getSharedPreferences("activities.SplashScreenActivity", 0).edit().putString("firstrun", "1").commit();
    }
}
