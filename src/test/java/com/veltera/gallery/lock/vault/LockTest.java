package com.veltera.gallery.lock.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.fragments.PatternLockFragment;
import com.veltera.gallery.lock.vault.fragments.SetPatternLockFragment;
import com.veltera.gallery.lock.vault.pref.SettingPreference;
import com.veltera.gallery.lock.vault.views.pattern.LPEncrypter;
import com.veltera.gallery.lock.vault.views.pattern.LockPatternView;
import com.veltera.gallery.lock.vault.views.pattern.LockPatternView.Cell;
import com.veltera.gallery.lock.vault.views.pattern.LockSettings.LockSecurity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The lock's jobs: setup, unlock by pattern and PIN, mode switch, forgotten secret, re-lock, settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockTest {
    /** Two patterns as cell indexes (row * 3 + column), each the other's wrong one. */
    private static final int[][] PATTERNS = {{0, 1, 2, 5, 8}, {6, 3, 0, 4, 8, 5}};

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        GalleryLockerApp.enableHomeLock = false;
        AppTestSupport.emptyVault();
    }

    @Test
    public void firstLaunchSetsAPatternAndOpensHome() {
        for (int i = 0; i < 2; i++) {
            int[] pattern = PATTERNS[i];
            LockScreenActivity lock = lockScreen();
            SetLockActivity set = Robolectric.buildActivity(SetLockActivity.class, started(lock, SetLockActivity.class))
                    .setup().get();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            set.findViewById(R.id.start_button).performClick();
            idle();
            assertTrue(shown(set) instanceof SetPatternLockFragment);
            Button ok = set.findViewById(R.id.button_confirm);

            draw(set, 0, 1, 2);
            assertInfo(set, R.string.apmsg_connect_min_dots);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(patternView(set).getPattern().isEmpty());
            assertInfo(set, R.string.msg_draw_an_unlock_pattern);

            draw(set, pattern);
            assertInfo(set, R.string.msg_pattern_recorded);
            assertTrue(ok.isEnabled());
            ok.performClick();
            draw(set, PATTERNS[1 - i]);
            assertInfo(set, R.string.msg_redraw_pattern_to_confirm);
            assertFalse(ok.isEnabled());
            draw(set, pattern);
            assertTrue(ok.isEnabled());
            ok.performClick();

            assertEquals(cells(pattern), new LPEncrypter().decrypt(ctx, LockSecurity.getPattern(ctx)));
            assertEquals(0, SettingPreference.getInstance().getLockstyle());
            Robolectric.buildActivity(HomeActivity.class, started(set, HomeActivity.class)).setup();
            SettingPreference.getInstance().saveLockstyle(-1);
            GalleryLockerApp.enableHomeLock = false;
        }
    }

    @Test
    public void patternUnlocksAndAWrongOneIsClearedAfterASecond() {
        for (int i = 0; i < 2; i++) {
            savePattern(PATTERNS[i]);
            LockScreenActivity lock = lockScreen();
            assertTrue(shown(lock) instanceof PatternLockFragment);
            draw(lock, PATTERNS[1 - i]);
            assertInfo(lock, R.string.msg_try_again);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(patternView(lock).getPattern().isEmpty());
            assertInfo(lock, R.string.msg_draw_pattern_to_unlock);
            draw(lock, PATTERNS[i]);
            started(lock, HomeActivity.class);
        }
    }

    // ---- helpers ----

    private LockScreenActivity lockScreen() {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, launch).setup().get();
        idle();
        return lock;
    }

    private void savePattern(int[] pattern) {
        LockSecurity.setPattern(ctx, new LPEncrypter().encrypt(ctx, cells(pattern)));
        SettingPreference.getInstance().saveLockstyle(0);
    }

    /** The next activity started, asserted to be cls, with the starting screen closed. */
    private static Intent started(Activity from, Class<?> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        return next;
    }

    private static Fragment shown(android.support.v4.app.FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void assertInfo(Activity a, int text) {
        assertEquals(a.getString(text), ((TextView) a.findViewById(R.id.textview_info)).getText().toString());
    }

    private static LockPatternView patternView(Activity a) {
        return a.findViewById(R.id.view_lock_pattern);
    }

    private static List<Cell> cells(int[] pattern) {
        List<Cell> list = new ArrayList<>();
        for (int c : pattern)
            list.add(Cell.of(c / 3, c % 3));
        return list;
    }

    /** Touches the cells in turn and lifts; then waits for the check the pattern starts. */
    private static void draw(final Activity a, int... cells) {
        LockPatternView v = patternView(a);
        stroke(v, cells);
        touch(v, MotionEvent.ACTION_UP, cells[cells.length - 1]);
        final TextView info = a.findViewById(R.id.textview_info);
        final String busy = a.getString(R.string.msg_release_finger_when_done);
        final String checking = a.getString(R.string.msg_draw_pattern_to_verifying);
        AppTestSupport.waitFor(() -> a.isFinishing()
                || !info.getText().toString().equals(busy) && !info.getText().toString().equals(checking));
    }

    private static void stroke(LockPatternView v, int... cells) {
        assertTrue(v.getWidth() > 0);
        for (int i = 0; i < cells.length; i++)
            touch(v, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, cells[i]);
    }

    private static void touch(LockPatternView v, int action, int cell) {
        float w = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3f;
        float h = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action,
                v.getPaddingLeft() + (cell % 3 + .5f) * w, v.getPaddingTop() + (cell / 3 + .5f) * h, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
