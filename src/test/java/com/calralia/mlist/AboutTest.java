/*
 * Drives the About screen's easter egg the way a user reaches it: from the main screen's settings
 * menu, through the pk_about preference, into an AboutActivity built from the intent Settings
 * started. Tests click the icon to start, pause and resume the music, long-click it, and click
 * ee_nevol to unlock the loop. They read the music task's current MediaPlayer by reflection once
 * the task has finished. Every track lasts one second in Robolectric's media shadow, so idling
 * past that moves playback on.
 */
package com.calralia.mlist;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.preference.Preference;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutTest extends AppTest {
    private ActivityController<AboutActivity> about;

    /** The host's part: the device's media framework knows the raw tracks, a second long each. */
    @Before
    public void describeTheTracks() {
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void lockTheDonation() {
        // donationTier is static, so a 7 left by an unlock would break the 3 that
        // theThreeActionsUnlockTheDonationEntry expects.
        Settings.donationTier = 0;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses. Reflection
     * failures become an AssertionError, so callers need no throws clause.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The player that sounds now, once the music task has prepared its tracks. */
    private MediaPlayer playing() {
        // The helper's player field stays null until the first icon click, so call this only after
        // one.
        Object task = field(about.get().eeFragment.getHelper(), "player");
        // The tracks are prepared off the main thread, and current is read only after the task is
        // FINISHED and one more frame has run.
        waitFor(() -> ((AsyncTask<?, ?, ?>) task).getStatus() == AsyncTask.Status.FINISHED);
        idle();
        return (MediaPlayer) field(task, "current");
    }

    private AboutActivity openAbout() {
        start();
        menu(main.get(), R.id.action_settings);
        Settings settings = open(Settings.class);
        Preference entry = ((Settings.SettingsFragment) settings.getFragmentManager().findFragmentByTag("PG"))
                .findPreference("pk_about");
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        // The activity is built from the intent Settings started, as Android would deliver it.
        about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        idle();
        return about.get();
    }

    private static int background(AboutActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.container_about).getBackground()).getColor();
    }

    @Test
    public void theEasterEggPlaysPausesUnlocksAndKeepsItsStateAcrossRotation() {
        AboutActivity activity = openAbout();
        assertEquals("Version 2.9 (2923)", text(activity.findViewById(R.id.about_version)));
        View icon = activity.findViewById(R.id.about_icon);

        // While locked, each click after the first toggles the intro between playing and paused.
        icon.performClick();
        MediaPlayer intro = playing();
        assertTrue(intro.isPlaying());
        icon.performClick();
        assertFalse(intro.isPlaying());
        icon.performClick();
        assertTrue(intro.isPlaying());

        // The long click must report that it was handled and show a toast with some text.
        assertTrue(icon.performLongClick());
        assertNotNull(ShadowToast.getLatestToast());
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());

        // Unlocking turns the background yellow and moves the music on. After 1100 ms, past the
        // 1000 ms track, a looping player sounds and the tier reaches 7.
        activity.findViewById(R.id.ee_nevol).performClick();
        assertEquals(0xFFFFF59D, background(activity));
        MediaPlayer ee = playing();
        assertTrue(ee.isPlaying());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        MediaPlayer loop = playing();
        assertTrue(loop.isPlaying());
        assertTrue(loop.isLooping());
        assertEquals(7, Settings.donationTier);

        // Unlocking clears the user's pause, so the screen's own pause and resume reach the loop.
        about.pause();
        assertFalse(loop.isPlaying());
        about.resume();
        assertTrue(loop.isPlaying());

        // The same loop player survives recreation, so the music is not restarted.
        about.recreate();
        idle();
        assertEquals(0xFFFFF59D, background(about.get()));
        assertTrue(about.get().eeFragment.isUnlocked());
        assertSame(loop, playing());

        // Finishing first makes destroy final, and the player must then reach END.
        about.get().finish();
        about.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(loop).getState());
    }

    @Test
    public void aSecondClickWhileTheTracksPrepareLeavesTheMusicPausedForTheNext() {
        View icon = openAbout().findViewById(R.id.about_icon);
        // The second click lands while the tracks are still preparing, so the intro comes up
        // paused.
        icon.performClick();
        icon.performClick();
        MediaPlayer intro = playing();
        assertFalse(intro.isPlaying());
        icon.performClick();
        assertTrue(intro.isPlaying());
    }

    @Test
    public void musicThatTheUserPausedStaysPausedWhenTheScreenComesBack() {
        View icon = openAbout().findViewById(R.id.about_icon);
        icon.performClick();
        MediaPlayer intro = playing();
        icon.performClick();
        // The helper's resume skips a player the user paused, so the screen returning leaves it
        // silent.
        about.pause().resume();
        assertFalse(intro.isPlaying());
        icon.performClick();
        assertTrue(intro.isPlaying());
    }

    @Test
    public void unlockedBeforeTheFirstClickTheMusicStartsInTheLoopAndKeepsPlaying() {
        AboutActivity activity = openAbout();
        activity.findViewById(R.id.ee_nevol).performClick();
        View icon = activity.findViewById(R.id.about_icon);

        // With unlock done first, the first click starts the loop, and later clicks do not pause
        // it.
        icon.performClick();
        MediaPlayer loop = playing();
        assertTrue(loop.isLooping());
        assertTrue(loop.isPlaying());
        icon.performClick();
        assertTrue(loop.isPlaying());
    }

    @Test
    public void theThreeActionsUnlockTheDonationEntry() {
        AboutActivity activity = openAbout();
        // A click and a long click raise the tier to 3. The unlock is the third action, after
        // which Settings lists pk_donation.
        activity.findViewById(R.id.about_icon).performClick();
        activity.findViewById(R.id.about_icon).performLongClick();
        assertEquals(3, Settings.donationTier);
        activity.findViewById(R.id.ee_nevol).performClick();

        menu(main.get(), R.id.action_settings);
        Settings settings = open(Settings.class);
        assertNotNull(((Settings.SettingsFragment) settings.getFragmentManager().findFragmentByTag("PG"))
                .findPreference("pk_donation"));
    }
}
