/*
 * Shadows for tab screens. TabActivity reports the activity held by its own LocalActivityManager
 * as current. TabHost and TabSpec get shadows that override nothing. On SDK 34 and up, no intent
 * is treated as an SDK sandbox activity intent.
 */
package www.app.rbclw.shadows;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
public final class RealTabShadows {
    private RealTabShadows() {}
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
        @RealObject private TabActivity real;
        @Override
        @Implementation
        protected Activity getCurrentActivity() {
            // Reads the current activity from the real TabActivity's LocalActivityManager, so the
            // answer follows the activities that manager started.
            return real.getLocalActivityManager().getCurrentActivity();
        }
    }
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}
    @Implements(
            className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false,
            minSdk = 34)
    public static class NoSdkSandboxActivities {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Returning false for every intent keeps every launch on the ordinary activity path.
            return false;
        }
    }
}
