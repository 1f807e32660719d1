/*
 * Tests the storage-location choice in SettingsActivites and the move of the KeepingQuran folder
 * between volumes. TwoStorages, a ContextImpl shadow, adds a second volume when a test sets second
 * before building the settings screen; without it only one volume exists and the choice is
 * disabled. choose sets the storge_location ListPreference as the list does and waits on the
 * ProgressDialog. StorageUtil maps location numbers 1 and 2 to volume paths, which the assertions
 * then inspect.
 */
package com.dalvevio.keepingquran;

import static org.junit.Assert.*;
import static com.dalvevio.keepingquran.Reader.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dalvevio.keepingquran.activity.SettingsActivites;
import com.dalvevio.keepingquran.activity.SettingsActivites.SettingsFragment;
import com.dalvevio.keepingquran.util.StorageUtil;
import com.dalvevio.keepingquran.util.TranslationChecker;
import com.parse.ParseTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;

/** J15's storage part: the storage choice and the move of the KeepingQuran folder. */
@RunWith(RobolectricTestRunner.class)
public class StorageMoveTest {

    /** A second volume beside Robolectric's one external files dir. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class TwoStorages extends ShadowContextImpl {
        /**
         * Static so the shadow instance Robolectric creates reads what the test assigned. Each
         * test sets a fresh directory before the settings screen asks for the volumes.
         */
        static File second;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Robolectric's own external files dir stays first, so location 1 keeps its usual path
            // and second becomes location 2.
            return new File[]{getExternalFilesDir(type), second};
        }
    }

    @After
    public void tearDown() {
        ParseTestSupport.reset();
    }

    private static void write(File dir, String name) throws Exception {
        dir.mkdirs();
        // Each file holds its own name as text; the writer is closed so the content is flushed.
        new FileWriter(new File(dir, name)).append(name).close();
    }

    private static SettingsFragment settings() {
        SettingsActivites activity = Robolectric.buildActivity(SettingsActivites.class).setup().get();
        // Idles so the fragment is attached before it is looked up in android.R.id.content.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String message(ProgressDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Chooses as the list does; waits until the dialog closes or shows the error. */
    private static ProgressDialog choose(SettingsFragment settings, String value) throws Exception {
        ((ListPreference) settings.findPreference("storge_location")).setValue(value);
        // The value change is expected to open a ProgressDialog, taken here as the latest dialog.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        String error = app().getString(R.string.ErorrMovingMsessge);
        // Stops when the dialog is dismissed, when its message turns into the move error, or after
        // 10 s. On failure the dialog stays open with that message.
        for (long end = System.currentTimeMillis() + 10000; dialog.isShowing() && !error.equals(message(dialog)) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return dialog;
    }

    @Test
    public void oneStorageDisablesTheChoiceAndEveryLocationGivesIt() {
        assertFalse(settings().findPreference("storge_location").isEnabled());
        // With one volume, location 2 and the previous path of location 1 both fall back to the
        // first listed storage.
        String primary = StorageUtil.getStorageList(app()).get(0);
        assertEquals(primary, StorageUtil.getStoragePath(2, app()));
        assertEquals(primary, StorageUtil.getPreviousStoragePath(1, app()));
    }

    @Test
    @Config(shadows = TwoStorages.class)
    public void secondStorageTakesTheFolderAndTheAppReadsThere() throws Exception {
        // nanoTime keeps the card directory unique to this run.
        TwoStorages.second = ShadowEnvironment.addExternalDir("card" + System.nanoTime());
        File source = new File(StorageUtil.getStoragePath(1, app()), "KeepingQuran");
        write(new File(source, "page"), "1.png");
        write(new File(source, "page"), "2.png");
        write(new File(source, "audio/1/1"), "1.mp3");
        // Four files at different depths: two pages, one audio file and one database.
        write(new File(source, "databases"), "en.db");
        SettingsFragment settings = settings();
        assertTrue(settings.findPreference("storge_location").isEnabled());
        ProgressDialog dialog = choose(settings, "2");
        assertFalse(dialog.isShowing());
        // A finished move closes the dialog at progress 100 and removes the source folder.
        assertEquals(100, dialog.getProgress());
        assertFalse("the source was kept", source.exists());
        // countFiles: files of every level, folders not counted
        assertEquals(4, SettingsFragment.countFiles(new File(TwoStorages.second, "KeepingQuran")));
        // Location 2's previous path is the root that held KeepingQuran before the move.
        assertEquals(source.getParent(), StorageUtil.getPreviousStoragePath(2, app()));
        // The translation and the audio file are then found under the new location.
        assertTrue(TranslationChecker.isTranslationAvailable("en.db", PreferenceManager.getDefaultSharedPreferences(app()), app()));
        assertTrue(new File(StorageUtil.getStoragePath(2, app()) + "/KeepingQuran/audio/1/1/1.mp3").exists());
    }

    @Test
    @Config(shadows = TwoStorages.class)
    public void failedMoveShowsTheErrorAndLetsTheDialogClose() throws Exception {
        TwoStorages.second = ShadowEnvironment.addExternalDir("card" + System.nanoTime());
        write(new File(StorageUtil.getStoragePath(1, app()), "KeepingQuran/page"), "1.png");
        // a file where the folder goes: nothing can be written there
        write(TwoStorages.second, "KeepingQuran");

        ProgressDialog dialog = choose(settings(), "2");
        assertEquals(app().getString(R.string.ErorrMovingMsessge), message(dialog));
        // After the error the dialog can be closed with back.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }
}
