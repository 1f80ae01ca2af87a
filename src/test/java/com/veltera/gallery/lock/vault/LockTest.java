/*
 * Drives the gallery lock's screens end to end under Robolectric, with the NATIVE graphics mode so
 * views render real pixels. Each test stores a secret through LockSecurity and SettingPreference,
 * opens the lock, setup, home or settings screen through build(), and feeds it touches or key
 * taps. It then checks the text shown, the stored secret and which activity starts next. Pattern
 * input runs draw to stroke and lift, then to touch, which turns cell indexes into pixel
 * coordinates inside the view's padding; PIN input runs through type() and PIN_KEYS. Each
 * started() or assertLauncher() call consumes one recorded intent, so the order of those calls
 * matters.
 */
package com.veltera.gallery.lock.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.fragments.PINLockFragment;
import com.veltera.gallery.lock.vault.fragments.PatternLockFragment;
import com.veltera.gallery.lock.vault.fragments.SetPINLockFragment;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The lock's jobs: setup, unlock by pattern and PIN, mode switch, forgotten secret, re-lock, settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockTest {
    /** Two patterns as cell indexes (row * 3 + column), each the other's wrong one. */
    private static final int[][] PATTERNS = {{0, 1, 2, 5, 8}, {6, 3, 0, 4, 8, 5}};
    /**
     * Digit key ids indexed by the digit itself, so type() maps the character '7' to PIN_KEYS[7].
     */
    private static final int[] PIN_KEYS = {R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3,
            R.id.pin_btn4, R.id.pin_btn5, R.id.pin_btn6, R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9};

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // A static field, so it is set before every test rather than left at whatever an earlier
        // test stored.
        GalleryLockerApp.enableHomeLock = false;
        AppTestSupport.emptyVault();
    }

    @Test
    public void firstLaunchSetsAPatternAndOpensHome() {
        // The two passes swap the patterns, so each pass's wrong confirmation is the other
        // pattern.
        for (int i = 0; i < 2; i++) {
            int[] pattern = PATTERNS[i];
            // Wiping preferences drops the pattern stored by the previous pass, which is why the
            // launcher intent now leads to SetLockActivity.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
            LockScreenActivity lock = lockScreen();
            SetLockActivity set = build(SetLockActivity.class, started(lock, SetLockActivity.class)).get();
            // Three seconds of main-looper time pass before the start button is checked as shown.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertTrue(set.findViewById(R.id.start_button).isShown());
            set.findViewById(R.id.start_button).performClick();
            idle();
            assertTrue(shown(set) instanceof SetPatternLockFragment);
            Button ok = set.findViewById(R.id.button_confirm);

            // Three dots are below the minimum: the view shows the connect-more message, and after
            // a second it clears the stroke and asks for a pattern again.
            draw(set, 0, 1, 2);
            assertInfo(set, R.string.apmsg_connect_min_dots);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(patternView(set).getPattern().isEmpty());
            assertInfo(set, R.string.msg_draw_an_unlock_pattern);

            draw(set, pattern);
            assertInfo(set, R.string.msg_pattern_recorded);
            assertTrue(ok.isEnabled());
            ok.performClick();
            // After the first confirm, the other pattern fails the confirmation step and keeps the
            // button disabled; only the same pattern enables it again.
            draw(set, PATTERNS[1 - i]);
            assertInfo(set, R.string.msg_redraw_pattern_to_confirm);
            assertFalse(ok.isEnabled());
            draw(set, pattern);
            assertTrue(ok.isEnabled());
            ok.performClick();

            // The pattern is stored encrypted, so it is decrypted and compared with the cell list
            // built from the same indexes; lock style 0 goes with a pattern, as savePattern also
            // stores.
            assertEquals(cells(pattern), new LPEncrypter().decrypt(ctx, LockSecurity.getPattern(ctx)));
            assertEquals(0, SettingPreference.getInstance().getLockstyle());
            HomeActivity home = build(HomeActivity.class, started(set, HomeActivity.class)).get();
            assertTrue(home.findViewById(R.id.viewpager).isShown());
        }
    }

    @Test
    public void patternUnlocksAndAWrongOneIsClearedAfterASecond() {
        for (int i = 0; i < 2; i++) {
            savePattern(PATTERNS[i]);
            LockScreenActivity lock = lockScreen();
            assertTrue(shown(lock) instanceof PatternLockFragment);
            // The other pattern is wrong: the info line says try again, and a second later the
            // drawn cells are cleared and the unlock prompt returns.
            draw(lock, PATTERNS[1 - i]);
            assertInfo(lock, R.string.msg_try_again);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(patternView(lock).getPattern().isEmpty());
            assertInfo(lock, R.string.msg_draw_pattern_to_unlock);
            draw(lock, PATTERNS[i]);
            started(lock, HomeActivity.class);
        }
    }

    @Test
    public void pinIsSetTwiceThenUnlocks() {
        for (String pin : new String[]{"1234", "9051"}) {
            // lock_mode 1 opens PIN setup directly; opened from settings, the toolbar keeps a
            // navigation icon.
            Intent fromSettings = new Intent(ctx, SetLockActivity.class).putExtra("lock_mode", 1);
            SetLockActivity set = build(SetLockActivity.class, fromSettings).get();
            assertTrue(shown(set) instanceof SetPINLockFragment);
            assertNotNull(((Toolbar) set.findViewById(R.id.tool_bar)).getNavigationIcon());
            TextView title = set.findViewById(R.id.pinTvTitle);
            type(set, pin);
            assertEquals(set.getString(R.string.confirm_pin), title.getText().toString());
            // A mismatched confirmation sends the title back to the first-PIN prompt, so the next
            // entry starts over.
            type(set, reversed(pin));
            assertEquals(set.getString(R.string.select_first_pin), title.getText().toString());
            assertFalse(set.isFinishing());
            type(set, pin);
            // For 1234 this types 1, 2 and 7; the clear key removes only the 7, and typing 3 and 4
            // completes a matching 1234.
            type(set, pin.substring(0, 2) + "7");
            set.findViewById(R.id.pin_unlock_clean).performClick();
            type(set, pin.substring(2));
            assertEquals(pin, LockSecurity.getPin(ctx));
            assertEquals(1, SettingPreference.getInstance().getLockstyle());
            assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
            assertTrue(set.isFinishing());

            LockScreenActivity lock = lockScreen();
            assertTrue(shown(lock) instanceof PINLockFragment);
            // Three digits of the reversed PIN light three of the four step dots; the fourth
            // completes a wrong entry, which clears the dots without closing the lock.
            type(lock, reversed(pin).substring(0, 3));
            assertEquals(3, dots(lock));
            type(lock, reversed(pin).substring(3));
            assertEquals(0, dots(lock));
            assertFalse(lock.isFinishing());
            type(lock, pin);
            started(lock, HomeActivity.class);
        }
    }

    @Test
    public void fakePinSetAcrossARotationLeavesTheRealLock() {
        savePattern(PATTERNS[0]);
        LockSecurity.setPin(ctx, "1357");
        // FAKE_MODE together with lock_mode 1 sets a decoy PIN, and the rotation checks that the
        // setup fragment survives the configuration change.
        Intent fromSettings = new Intent(ctx, SetLockActivity.class).putExtra("lock_mode", 1)
                .putExtra("FAKE_MODE", true);
        ActivityController<SetLockActivity> set = build(SetLockActivity.class, fromSettings);
        rotate(set);
        assertTrue(shown(set.get()) instanceof SetPINLockFragment);
        type(set.get(), "2468");
        type(set.get(), "2468");
        // The decoy is saved apart from the real PIN, the lock style stays at pattern, and the
        // fake-lock flag is switched on.
        assertEquals("2468", LockSecurity.getFakePin(ctx));
        assertEquals("1357", LockSecurity.getPin(ctx));
        assertEquals(0, SettingPreference.getInstance().getLockstyle());
        assertTrue(SettingPreference.getInstance().isFakeLock());
        assertEquals(Activity.RESULT_OK, shadowOf(set.get()).getResultCode());
        Toolbar bar = set.get().findViewById(R.id.tool_bar);
        assertEquals(set.get().getString(R.string.fake_lock_n), String.valueOf(bar.getTitle()));
    }

    @Test
    public void fifthWrongPatternSixthWrongPinAndBackEndAtTheLauncher() {
        savePattern(PATTERNS[0]);
        LockScreenActivity lock = lockScreen();
        // Four wrong patterns (i runs from 1 to 4) leave the lock open; the fifth sends the user
        // to the launcher.
        for (int i = 1; i < 5; i++) {
            draw(lock, PATTERNS[1]);
            assertFalse(lock.isFinishing());
        }
        draw(lock, PATTERNS[1]);
        assertLauncher(lock);

        lock = lockScreen();
        // Back on a fresh lock screen also goes to the launcher instead of into the app.
        lock.onBackPressed();
        assertLauncher(lock);

        LockSecurity.setPin(ctx, "2580");
        SettingPreference.getInstance().saveLockstyle(1);
        lock = lockScreen();
        // PIN entry allows one try more than pattern: five wrong entries keep the lock, and the
        // sixth goes to the launcher.
        for (int i = 1; i < 6; i++) {
            type(lock, "0000");
            assertFalse(lock.isFinishing());
        }
        type(lock, "0000");
        assertLauncher(lock);
    }

    @Test
    public void menuSwitchesBetweenPatternAndPinWhenBothAreStored() {
        savePattern(PATTERNS[0]);
        // With only a pattern stored, the switch-to-PIN item stays hidden.
        assertFalse(menu(lockScreen()).findItem(R.id.menu_change_to_pin).isVisible());

        LockSecurity.setPin(ctx, "1357");
        LockScreenActivity lock = lockScreen();
        assertTrue(menu(lock).findItem(R.id.menu_change_to_pin).isVisible());
        menu(lock).performIdentifierAction(R.id.menu_change_to_pin, 0);
        // The idle lets the fragment swap commit before the container is checked.
        idle();
        assertTrue(shown(lock) instanceof PINLockFragment);
        assertTrue(menu(lock).findItem(R.id.menu_change_to_pattern).isVisible());
        menu(lock).performIdentifierAction(R.id.menu_change_to_pattern, 0);
        idle();
        assertTrue(shown(lock) instanceof PatternLockFragment);
        draw(lock, PATTERNS[0]);
        started(lock, HomeActivity.class);

        // With the pattern cleared and PIN style set, switching back to pattern is not offered.
        LockSecurity.setPattern(ctx, null);
        SettingPreference.getInstance().saveLockstyle(1);
        assertFalse(menu(lockScreen()).findItem(R.id.menu_change_to_pattern).isVisible());
    }

    @Test
    public void forgottenSecretIsResetOnceTheGoogleAccountIsConfirmed() {
        savePattern(PATTERNS[0]);
        LockSecurity.setPin(ctx, "1357");
        LockScreenActivity lock = lockScreen();
        // With no Google account on the device, the forget item does nothing visible: no activity,
        // no toast, and the lock stays open.
        menu(lock).performIdentifierAction(R.id.menu_forget, 0);
        idle();
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(lock.isFinishing());

        addGoogleAccount();
        // Once an account exists, each lock style leads to a reset screen titled for that style,
        // with no navigation icon to leave it.
        for (int mode = 0; mode < 2; mode++) {
            SettingPreference.getInstance().saveLockstyle(mode);
            lock = lockScreen();
            menu(lock).performIdentifierAction(R.id.menu_forget, 0);
            idle();
            SetLockActivity set = build(SetLockActivity.class, started(lock, SetLockActivity.class)).get();
            Toolbar bar = set.findViewById(R.id.tool_bar);
            assertEquals(set.getString(mode == 0 ? R.string.reset_pattern : R.string.reset_pin), bar.getTitle().toString());
            assertNull(bar.getNavigationIcon());
            if (mode == 0) {
                draw(set, PATTERNS[1]);
                set.findViewById(R.id.button_confirm).performClick();
                draw(set, PATTERNS[1]);
                set.findViewById(R.id.button_confirm).performClick();
            } else {
                type(set, "8642");
                type(set, "8642");
            }
            started(set, HomeActivity.class);
        }
        // After both passes, both the pattern and the PIN have been replaced.
        assertEquals(cells(PATTERNS[1]), new LPEncrypter().decrypt(ctx, LockSecurity.getPattern(ctx)));
        assertEquals("8642", LockSecurity.getPin(ctx));
    }

    @Test
    @Config(shadows = RefusingAccountManager.class)
    public void refusedGoogleAccountShowsAuthenticationFailed() {
        savePattern(PATTERNS[0]);
        addGoogleAccount();
        LockScreenActivity lock = lockScreen();
        menu(lock).performIdentifierAction(R.id.menu_forget, 0);
        idle();
        assertEquals(lock.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertFalse(lock.isFinishing());
    }

    @Test
    public void leavingTheAppLocksItAgainButARotationDoesNot() {
        savePattern(PATTERNS[0]);
        // A rotation on Home must not start any service.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        rotate(home);
        assertNull(shadowOf(home.get()).getNextStartedService());
        shadowOf(home.get()).clickMenuItem(R.id.menu_settings);
        ActivityController<SettingsActivity> settings = build(SettingsActivity.class,
                shadowOf(home.get()).getNextStartedActivity());
        // Home is paused and stopped so that settings is the only screen still coming and going.
        home.pause().stop();
        SettingsActivity before = settings.get();
        // The rotation recreates settings (a new instance), yet no lock screen is started.
        rotate(settings);
        assertNotSame(before, settings.get());
        assertNull(shadowOf(settings.get()).getNextStartedActivity());

        // Two rounds show that re-locking repeats: stopping starts nothing, coming back starts the
        // lock with paused set to true, and unlocking just finishes it without starting Home.
        for (int round = 0; round < 2; round++) {
            settings.pause().stop();
            assertNull(shadowOf(settings.get()).getNextStartedActivity());
            settings.restart().resume();
            Intent next = shadowOf(settings.get()).getNextStartedActivity();
            assertEquals(LockScreenActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("paused", false));
            ActivityController<LockScreenActivity> lock = build(LockScreenActivity.class, next);
            draw(lock.get(), PATTERNS[0]);
            assertTrue(lock.get().isFinishing());
            assertNull(shadowOf(lock.get()).getNextStartedActivity());
            // Destroyed so that this round's lock screen does not linger into the next round.
            lock.pause().stop().destroy();
        }
    }

    @Test
    @Config(shadows = HapticShadowView.class)
    public void settingsHidePatternAndVibrationReachTheLockScreen() {
        savePattern(PATTERNS[0]);
        SettingsActivity settings = build(SettingsActivity.class, null).get();
        // Each pass taps both rows: first hide on and vibration off, then the reverse.
        for (boolean hidden : new boolean[]{true, false}) {
            settings.findViewById(11).performClick();
            settings.findViewById(12).performClick();
            LockScreenActivity lock = lockScreen();
            LockPatternView view = patternView(lock);
            // A render taken before drawing is the blank reference: with hiding on, the stroked
            // view matches it; with hiding off, the drawn path changes pixels.
            Bitmap blank = render(view);
            // Static and shared by every view, so it is reset before each pass's stroke.
            HapticShadowView.ticks = 0;
            stroke(view, PATTERNS[0]);
            assertEquals(hidden, render(view).sameAs(blank));
            // With vibration on there is one tick per cell, 5 for the first pattern; the hidden
            // pass also has vibration off and expects none.
            assertEquals(hidden ? 0 : PATTERNS[0].length, HapticShadowView.ticks);
            // Lifting after the stroke finishes the unlock the same way draw() does.
            lift(lock, PATTERNS[0][PATTERNS[0].length - 1]);
            started(lock, HomeActivity.class);
        }
    }

    private LockScreenActivity lockScreen() {
        // Opens through the package's launcher intent, as a start from the home screen would.
        return build(LockScreenActivity.class, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).get();
    }

    private static <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
        // setup() runs the activity up to resumed; the idle then runs posted work such as fragment
        // commits before any view is inspected.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    private void savePattern(int[] pattern) {
        // Stores the pattern as the app does, as an encrypted cell list, and selects lock style 0.
        LockSecurity.setPattern(ctx, new LPEncrypter().encrypt(ctx, cells(pattern)));
        SettingPreference.getInstance().saveLockstyle(0);
    }

    private void addGoogleAccount() {
        // Registers an authenticator for the com.google type and one account of that type in the
        // shadow account manager.
        ShadowAccountManager accounts = shadowOf(AccountManager.get(ctx));
        accounts.addAuthenticator("com.google");
        accounts.addAccount(new Account("owner@gmail.com", "com.google"));
    }

    /** The next activity started, asserted to be cls, with the starting screen closed. */
    private static Intent started(Activity from, Class<?> cls) {
        // The shadow removes the intent it returns, so the next call sees the following one; with
        // no intent started, the next line throws a NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        return next;
    }

    private static void assertLauncher(Activity lock) {
        // The device home screen, an ACTION_MAIN intent with CATEGORY_HOME, is where the lock
        // sends the user, and it must close itself as well.
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(lock.isFinishing());
    }

    private static void rotate(ActivityController<?> controller) {
        // Flips from the current orientation; any value other than landscape, including undefined,
        // becomes landscape.
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
    }

    private static Fragment shown(FragmentActivity a) {
        // The fragment now in the container tells which lock or setup step is showing.
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static Menu menu(Activity a) {
        // The items checked here live in the toolbar's own menu.
        return ((Toolbar) a.findViewById(R.id.tool_bar)).getMenu();
    }

    private static void idle() {
        // 100 ms of looper time runs posted work but not the one-second resets, which tests wait
        // for separately.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void assertInfo(Activity a, int text) {
        assertEquals(a.getString(text), ((TextView) a.findViewById(R.id.textview_info)).getText().toString());
    }

    /** Taps the digits on the PIN pad, then lets its slide or shake finish. */
    private static void type(Activity a, String digits) {
        // The character minus '0' gives the key index, so the string may hold only the digits 0 to
        // 9.
        for (char d : digits.toCharArray())
            a.findViewById(PIN_KEYS[d - '0']).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static int dots(Activity a) {
        int n = 0;
        // Counts the selected step indicators, from 0 to 4.
        for (int id : new int[]{R.id.pin_step_1, R.id.pin_step_2, R.id.pin_step_3, R.id.pin_step_4})
            n += a.findViewById(id).isSelected() ? 1 : 0;
        return n;
    }

    private static String reversed(String pin) {
        return new StringBuilder(pin).reverse().toString();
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

    private static Bitmap render(View v) {
        // The view must be laid out, since createBitmap rejects a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void draw(Activity a, int... cells) {
        stroke(patternView(a), cells);
        // The up event is sent at the last cell, so the finger leaves on the final dot.
        lift(a, cells[cells.length - 1]);
    }

    /** Puts a finger on the first cell and moves it through the others. */
    private static void stroke(LockPatternView v, int... cells) {
        // A zero width means no layout, and every touch would land on the padding corner.
        assertTrue(v.getWidth() > 0);
        for (int i = 0; i < cells.length; i++)
            touch(v, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, cells[i]);
    }

    /** Lifts the finger, then waits for the check the pattern starts. */
    private static void lift(final Activity a, int cell) {
        touch(patternView(a), MotionEvent.ACTION_UP, cell);
        final TextView info = a.findViewById(R.id.textview_info);
        final String drawing = a.getString(R.string.msg_release_finger_when_done);
        final String checking = a.getString(R.string.msg_draw_pattern_to_verifying);
        // Waits until the info line shows neither the drawing nor the checking message, or the
        // screen finishes; either marks the check as done, whatever its outcome.
        AppTestSupport.waitFor(() -> a.isFinishing()
                || !info.getText().toString().equals(drawing) && !info.getText().toString().equals(checking));
    }

    private static void touch(LockPatternView v, int action, int cell) {
        // Each cell's centre is its column or row plus one half, times a third of the padded area;
        // for 300 pixels of content width and no padding, cell 5 (column 2) sits at x = 2.5 × 100
        // = 250.
        float w = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3f;
        float h = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action,
                v.getPaddingLeft() + (cell % 3 + .5f) * w, v.getPaddingTop() + (cell / 3 + .5f) * h, 0);
        v.dispatchTouchEvent(e);
        // The event is returned to the pool once dispatched.
        e.recycle();
    }

    /** The account service answering that the user could not confirm the account. */
    @Implements(AccountManager.class)
    public static class RefusingAccountManager extends ShadowAccountManager {
        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> confirmCredentials(Account account, Bundle options, Activity activity,
                AccountManagerCallback<Bundle> callback, Handler handler) {
            Bundle typed = new Bundle();
            // The options are replaced with a bundle holding a password entry, and the test
            // expects the auth-failed toast as the answer.
            typed.putString(AccountManager.KEY_PASSWORD, "not the password");
            return super.confirmCredentials(account, typed, activity, callback, handler);
        }
    }

    /** Counts haptic ticks, which Robolectric records only for the one-argument call. */
    @Implements(View.class)
    public static class HapticShadowView extends ShadowView {
        /**
         * Static because each view has its own shadow, while the test needs the total across all
         * of them.
         */
        static int ticks;

        @Implementation
        protected boolean performHapticFeedback(int feedback, int flags) {
            ticks++;
            return true;
        }
    }
}
