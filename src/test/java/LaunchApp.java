/*
 * Runs one activity under Robolectric as a command-line tool. It builds and shows the activity
 * named by the activity property and prints its view tree. If asked, it clicks the view whose id
 * entry name is given. It then lets background threads report for about two seconds and prints
 * every toast that was shown.
 */
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: mvn test -Dtest=LaunchApp [-Dactivity=class] [-Dclick=id name].
 * Not a test: surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", "com.evtetec.common.BaseActivity");
        // setup() drives create, start and resume, and visible() attaches the window so that the
        // decor view can be printed and clicked.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().visible().get();
        System.out.println("Started " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
        String click = System.getProperty("click");
        if (click != null) {
            // The click property takes an id entry name as print shows it after id=, and
            // getIdentifier turns that name back into the numeric id.
            int id = activity.getResources().getIdentifier(click, "id", activity.getPackageName());
            System.out.println("Click " + click + ": " + activity.findViewById(id).performClick());
        }
        // The app's threads report through the main looper for a while.
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of 100 ms: the sleep lets the app's threads work, and idle runs what
            // they posted to the main looper, such as toasts.
            Thread.sleep(100);
            shadowOf(activity.getMainLooper()).idle();
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
    }

    /**
     * Prints depth first, two spaces deeper per level. It adds the id entry name only when an id
     * is set, and the text for any TextView, which includes buttons and edit fields.
     */
    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " id=" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
