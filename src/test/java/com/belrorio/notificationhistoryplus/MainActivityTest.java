package com.belrorio.notificationhistoryplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void setListenerAccess(boolean on) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                on ? context.getPackageName() + "/" + NotificationService.class.getName() : "");
    }

    static Intent launcherIntent() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @Test
    public void launcherHandsOverToWelcomeWhileAccessIsOff() {
        setListenerAccess(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        Activity activity = controller.get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("WELCOME", next.getStringExtra("WELCOME_CONTEXT"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherShowsTheMainScreenWhenAccessIsOn() {
        setListenerAccess(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.tTopBar).isShown());
    }
}
