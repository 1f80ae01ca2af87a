/*
 * Launches the app as its launcher would on a fresh install, follows the lock screen's forward to
 * the lock-setup screen, and checks that this screen shows its start fragment and button. The
 * decor view is then drawn into a PNG under target.
 */
package com.veltera.gallery.lock.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.fragments.StartFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app launched from its launcher on a fresh install, the screen it reaches drawn
 * into target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void freshInstallReachesTheSetupIntro() throws Exception {
        // The manifest's custom application class is the one in use.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GalleryLockerApp);
        // The launcher intent resolves to the lock screen. With no lock set, that screen starts
        // SetLockActivity and finishes itself.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.veltera.gallery.lock.vault");
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, launch).setup().get();
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(SetLockActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(lock.isFinishing());

        SetLockActivity setLock = Robolectric.buildActivity(SetLockActivity.class, next).setup().get();
        // Runs up to three seconds of posted delayed work so the container has its fragment before
        // it is read.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Fragment shown = setLock.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof StartFragment);
        View button = setLock.findViewById(R.id.start_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(setLock.getString(R.string.start_button), ((TextView) button).getText().toString());

        View decor = setLock.getWindow().getDecorView();
        // Native graphics mode gives real pixels here. The file's content is only checked to be
        // non-empty.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }
}
