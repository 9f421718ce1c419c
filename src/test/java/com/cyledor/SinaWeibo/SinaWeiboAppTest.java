/*
 * Checks SinaWeiboApp against a bare activity. It covers how the access token is kept across
 * instances, and how authorize shows a progress dialog until its listener answers. It checks that
 * the post dialog counts down a 140-character limit and sends text with a screenshot, and which
 * posts fail. The shared listener records responses in arrival order, writing "error" for a
 * failure, so the tests read answers by index.
 */
package com.cyledor.SinaWeibo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.evtetec.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SinaWeiboAppTest {

    /**
     * One hour in milliseconds (3,600,000), used for tokens that expire an hour ahead or that
     * expired an hour ago.
     */
    private static final long HOUR = 3600 * 1000;

    private Activity activity;
    private final List<String> answers = new ArrayList<String>();
    private final RequestListener listener = new RequestListener() {
        @Override
        public void onComplete(String response) {
            answers.add(response);
        }

        @Override
        public void onError(Exception e) {
            answers.add("error");
        }
    };

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds a fresh instance on every call, so a check on weibo() shows what is kept beyond any
     * one instance.
     */
    private SinaWeiboApp weibo() {
        return new SinaWeiboApp(activity, SinaWeiboConstant.CONSUMER_KEY, SinaWeiboConstant.REDIRECT_URL);
    }

    private SinaWeiboApp signedIn() {
        SinaWeiboApp weibo = weibo();
        weibo.setAcessToken(new Oauth2AccessToken("token", System.currentTimeMillis() + HOUR));
        return weibo;
    }

    @Test
    public void tokensAreKeptReadAndCleared() {
        assertFalse(weibo().hasAccessToken());

        SinaWeiboApp weibo = signedIn();
        // A new instance finds a valid token, so setAcessToken with one argument keeps the token
        // beyond this instance.
        assertTrue(weibo().acessTokenisSessionValid());

        // With false, the expired token replaces the one held by this instance only; the fresh
        // instance below still reads the valid one kept earlier.
        weibo.setAcessToken(new Oauth2AccessToken("old", System.currentTimeMillis() - HOUR), false);
        assertTrue(weibo.hasAccessToken());
        assertFalse(weibo.acessTokenisSessionValid());
        assertTrue(weibo().acessTokenisSessionValid());

        // resetAccessToken clears both this instance and the kept token, so a new instance starts
        // without one.
        weibo.resetAccessToken();
        assertFalse(weibo.hasAccessToken());
        assertFalse(weibo().hasAccessToken());
    }

    @Test
    public void authorizeShowsTheWaitDialogThenTheLogin() throws Exception {
        List<String> answered = new ArrayList<String>();
        weibo().authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                answered.add("complete");
            }

            @Override
            public void onCancel() {
                answered.add("cancel");
            }
        });
        // The progress dialog is already showing when authorize returns. Once the listener
        // answers, the dialog has been dismissed, and under Robolectric the answer is cancel.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        waitFor(() -> !answered.isEmpty());
        assertFalse(wait.isShowing());
        assertEquals(List.of("cancel"), answered);
    }

    /**
     * Walks the tree depth first, root included, and collects visible views of the type in layout
     * order, so get(0) is the first in that order. Only each view's own visibility is checked, so
     * children of a hidden parent are still searched.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void postDialogCountsCharactersAndSendsTextAndScreenshot() throws Exception {
        // The screenshot goes where SinaWeiboConstant.SCREENSHOT_PATH points under external
        // storage, so the post dialog has a picture to show and send.
        File screenshot = new File(Environment.getExternalStorageDirectory().getPath() + SinaWeiboConstant.SCREENSHOT_PATH);
        Files.copy(activity.getAssets().open("Textures/icon.png"), screenshot.toPath());

        signedIn().postXYYWeibo("Share", "Hello", listener);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SinaWeiboPostDialog);
        Dialog post = ShadowDialog.getLatestDialog();
        View root = post.getWindow().getDecorView();
        List<TextView> texts = find(root, TextView.class, new ArrayList<TextView>());
        assertEquals("Share", texts.get(0).getText().toString());
        // The counter shows 140 minus the message length: "Hello" gives 135, 140 x's give 0 with
        // send disabled, and "Hi" gives 138.
        TextView count = texts.stream().filter(text -> text.getText().toString().equals("135")).findFirst().get();
        EditText message = find(root, EditText.class, new ArrayList<EditText>()).get(0);
        assertEquals("Hello", message.getText().toString());
        assertNotNull(find(root, ImageView.class, new ArrayList<ImageView>()).get(0).getDrawable());
        Button send = find(root, Button.class, new ArrayList<Button>()).get(0);
        assertNotNull(send.getBackground());

        message.setText("x".repeat(140));
        assertEquals("0", count.getText().toString());
        assertFalse(send.isEnabled());
        message.setText("Hi");
        assertEquals("138", count.getText().toString());
        // performClick returns true only when a click listener ran. Sending closes the dialog, and
        // the first answer is the status JSON, whose picture_size equals the screenshot's file
        // length.
        assertTrue(send.performClick());

        assertFalse(post.isShowing());
        JSONObject status = new JSONObject(answers.get(0));
        assertEquals("Hi", status.getString("text"));
        assertEquals(screenshot.length(), status.getLong("picture_size"));
    }

    @Test
    public void postsNeedAValidTokenAndAReadablePicture() throws Exception {
        // No wait follows, so all three answers must arrive in call order before the calls return.
        // No token gives error, an unreadable picture gives error, and a text-only post gives a
        // status with lat "0" and no picture_size.
        weibo().postMessage("text", listener);
        SinaWeiboApp weibo = signedIn();
        weibo.postMessageWithPicture("text", "/missing.png", listener);
        weibo.postMessage("text", listener);
        assertEquals("error", answers.get(0));
        assertEquals("error", answers.get(1));
        JSONObject status = new JSONObject(answers.get(2));
        assertEquals("text", status.getString("text"));
        assertEquals("0", status.getString("lat"));
        assertNull(status.opt("picture_size"));
    }
}
