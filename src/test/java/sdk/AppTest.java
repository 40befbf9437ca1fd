/*
 * Checks app-level wiring under Robolectric: the application class, its analytics start, the game
 * view in the launcher activity and its teardown, the app name, and how crashes are passed on.
 * Both tests read their evidence from Robolectric's captured log through logged.
 */
package sdk;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import escape.death.horror.GamePlayer;
import escape.death.horror.UnityPlayerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.tag.equals(tag) && item.msg.contains(text));
    }

    @Test
    public void startShowsThePlayerAndFinishingKillsIt() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // ExternalAnalyticsManager.initAllMetrics logs this line, so it shows that starting the
        // application ran it.
        assertTrue(logged("ExternalAnalytics", "metrics started"));
        ActivityController<UnityPlayerActivity> controller =
                Robolectric.buildActivity((Class<UnityPlayerActivity>) MyApplication.getActivityClass()).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GamePlayer);
        assertTrue(content.getChildAt(0).hasFocus());
        controller.pause().stop().destroy();
        // UnityPlayer.kill logs this, so it shows that the activity's teardown reached the player.
        assertTrue(logged("UnityPlayer", "kill"));
        assertEquals("escape-death-horror-key", MyApplication.getAppName(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void crashIsLoggedThenHandedOn() {
        final Throwable[] handedOn = new Throwable[1];
        // Set before attach so that attach finds a previous handler to pass crashes on to; the
        // one-slot array lets the lambda record what it got.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        CrashReportHandler.attach(RuntimeEnvironment.getApplication());
        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, handedOn[0]);
        assertTrue(logged("escape.death.horror", "Uncaught exception"));
    }
}
