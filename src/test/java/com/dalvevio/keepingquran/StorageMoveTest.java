package com.dalvevio.keepingquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dalvevio.keepingquran.activity.SettingsActivites;
import com.dalvevio.keepingquran.util.StorageUtil;
import com.dalvevio.keepingquran.util.TranslationChecker;
import com.parse.ParseTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** J15's storage part: the storage choice and the move of the KeepingQuran folder. */
@RunWith(RobolectricTestRunner.class)
public class StorageMoveTest {

    /** Robolectric's context has one external files dir; this adds a second volume. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class TwoStorages extends ShadowContextImpl {
        static File second;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return new File[]{getExternalFilesDir(type), second};
        }
    }

    @After
    public void tearDown() {
        TwoStorages.second = null;
        ParseTestSupport.reset();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static File write(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        FileWriter out = new FileWriter(file);
        out.write(name);
        out.close();
        return file;
    }

    private static SettingsActivites.SettingsFragment settings() {
        SettingsActivites activity = Robolectric.buildActivity(SettingsActivites.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsActivites.SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Chooses the storage as the list does, then waits for the move's dialog to settle. */
    private static ProgressDialog choose(SettingsActivites.SettingsFragment fragment, String value) throws InterruptedException {
        ((ListPreference) fragment.findPreference("storge_location")).setValue(value);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        long deadline = System.currentTimeMillis() + 10000;
        String error = app().getString(R.string.ErorrMovingMsessge);
        while (dialog.isShowing() && !error.equals(message(dialog)) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String message(ProgressDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void oneStorageDisablesTheChoice() {
        assertEquals(1, StorageUtil.getStorageList(app()).size());
        assertFalse(settings().findPreference("storge_location").isEnabled());
    }

    @Test
    @Config(shadows = TwoStorages.class)
    public void secondStorageTakesTheFolderAndTheAppReadsThere() throws Exception {
        TwoStorages.second = ShadowEnvironment.addExternalDir("card" + System.nanoTime());
        String first = StorageUtil.getStoragePath(1, app());
        File source = new File(first, "KeepingQuran");
        write(new File(source, "page"), "1.png");
        write(new File(source, "page"), "2.png");
        write(new File(source, "audio/1/1"), "1.mp3");
        write(new File(source, "databases"), "en.db");

        SettingsActivites.SettingsFragment fragment = settings();
        assertTrue(fragment.findPreference("storge_location").isEnabled());
        ProgressDialog dialog = choose(fragment, "2");
        assertFalse(dialog.isShowing());
        assertEquals(100, dialog.getProgress());
        assertFalse("the source was kept", source.exists());

        File moved = new File(TwoStorages.second, "KeepingQuran");
        assertEquals(4, SettingsActivites.SettingsFragment.countFiles(moved));
        assertEquals(TwoStorages.second.getPath(), StorageUtil.getStoragePath(2, app()));
        assertEquals(first, StorageUtil.getPreviousStoragePath(2, app()));
        assertTrue(TranslationChecker.isTranslationAvailable("en.db", PreferenceManager.getDefaultSharedPreferences(app()), app()));
        assertTrue(new File(StorageUtil.getStoragePath(2, app()) + "/KeepingQuran/audio/1/1/1.mp3").exists());
    }

    @Test
    @Config(shadows = TwoStorages.class)
    public void failedMoveShowsTheErrorAndLetsTheDialogClose() throws Exception {
        TwoStorages.second = ShadowEnvironment.addExternalDir("card" + System.nanoTime());
        write(new File(StorageUtil.getStoragePath(1, app()), "KeepingQuran/page"), "1.png");
        // a file where the folder should go: nothing can be written under it
        write(TwoStorages.second, "KeepingQuran");

        ProgressDialog dialog = choose(settings(), "2");
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.ErorrMovingMsessge), message(dialog));
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void countFilesCountsFilesOfEveryLevelOnly() throws Exception {
        File root = new File(app().getFilesDir(), "count");
        write(root, "a");
        write(root, "b");
        write(new File(root, "sub"), "c");
        write(new File(root, "sub/deeper"), "d");
        new File(root, "empty").mkdirs();
        assertEquals(4, SettingsActivites.SettingsFragment.countFiles(root));
        assertEquals(0, SettingsActivites.SettingsFragment.countFiles(new File(root, "empty")));
    }

    @Test
    public void unmountedLocationGivesThePrimaryStorage() {
        String primary = StorageUtil.getStorageList(app()).get(0);
        assertEquals(primary, StorageUtil.getStoragePath(1, app()));
        assertEquals(primary, StorageUtil.getStoragePath(2, app()));
        assertEquals(primary, StorageUtil.getPreviousStoragePath(1, app()));
    }
}
