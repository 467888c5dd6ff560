package tv.lanvevio.vipn;

import android.app.Activity;
import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Test-only shadow (Java: it hides a static): Robolectric always reports the process in front;
 * here it is in front while the test's activity is resumed, as Android tells it.
 */
@Implements(ActivityManager.class)
public class FrontActivityManager extends ShadowActivityManager {
    @Implementation
    protected static void getMyMemoryState(ActivityManager.RunningAppProcessInfo info) {
        Activity a = Stand.INSTANCE.getAct();
        info.importance = a != null && a.isResumed() ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    }
}
