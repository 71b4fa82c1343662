package com.draronex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draronex.appcore.AppCore;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import app.diagnosis.storage.ProfilePaths;
import app.AppStatics;

/** The settings of the app: profile.json saved and loaded through SettingsStore / ApplicationProfileStore. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private Context context;
    private File file;

    /** Points the store singletons at this test's application (they keep the first one otherwise). */
    public static SettingsStore freshStore(Context context) throws Exception {
        Field field = SettingsStore.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        ApplicationProfileStore.getApplicationProfile(context, true);
        return SettingsStore.getInstance(context);
    }

    @Before
    public void setUp() throws Exception {
        AppStatics.reset();
        context = RuntimeEnvironment.getApplication();
        file = new File(ProfilePaths.profileJsonFile(context));
        file.delete();
    }

    @Test
    public void changedProfileIsSavedToProfileJsonAndLoadedBack() throws Exception {
        SettingsStore store = freshStore(context);
        // no file yet: the default profile, with the culture of the device
        assertEquals(Locale.getDefault().toLanguageTag(), store.getUserProfile().getCulture());
        assertEquals(new File(ProfilePaths.profileJsonFile(context)).getParent(), SettingsStore.dataDir);

        store.getModelProfile().setCloudPadServiceUri("http://127.0.0.1:8/ps90svc/AuthService.asmx/");
        store.getUserProfile().setCulture("de-DE");
        assertTrue(SettingsStore.save());
        assertTrue(file.isFile());
        // nothing changed since: nothing written
        assertFalse(SettingsStore.save());
        // a setter given the value it holds keeps an earlier edit marked for saving
        store.getUserProfile().setAddress("Hauptstr. 1");
        store.getUserProfile().setAutoDownloadAndInstallAvailableNewPackages(
                store.getUserProfile().isAutoDownloadAndInstallAvailableNewPackages());
        assertTrue(SettingsStore.save());

        ApplicationProfile loaded = ApplicationProfileStore.getApplicationProfile(context, true);
        assertEquals("http://127.0.0.1:8/ps90svc/AuthService.asmx/", loaded.getModelProfile().getCloudPadServiceUri());
        assertEquals("de-DE", loaded.getUserProfile().getCulture());
        assertEquals("de-DE", store.getUserProfile().getCulture());
    }

    @Test
    public void profileJsonHoldsTheChangeTimeOfTheSave() throws Exception {
        ApplicationProfile profile = ApplicationProfileStore.getApplicationProfile(context, true);
        profile.getUserProfile().setCulture("it-IT");
        profile.setChanged(true);
        assertTrue(ApplicationProfileStore.saveApplicationProfile(profile));
        assertNotNull(profile.getLastChangeTime());
        ApplicationProfile saved = ApplicationProfile.fromJSON(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(profile.getLastChangeTime(), saved.getLastChangeTime());
    }

    @Test
    public void aProfileSetByTheUiIsTheOneTheNextSaveKeeps() throws Exception {
        SettingsStore store = freshStore(context);
        DiagnosticApplicationPlugin.applicationContext =
                new AppCore(((DiagnosticApplication) RuntimeEnvironment.getApplication()).settings);
        DiagnosticApplicationPlugin.invokeSetApplicationProfile(new DiagnosticApplicationPlugin(),
                "{\"channelName\":\"WORKSHOP\"}", null);
        assertEquals("WORKSHOP", store.getProfile().getChannelName());

        // a later save from elsewhere (the Bluetooth favourite) keeps it
        UserProfile.FavouriteBluetoothDevice favourite = new UserProfile.FavouriteBluetoothDevice();
        favourite.setMac("00:11:22:33:44:55");
        favourite.setName("VCI-A200");
        store.getUserProfile().setLastBluetoothDevice(favourite);
        store.getUserProfile().setChanged(true);
        assertTrue(SettingsStore.save());
        ApplicationProfile loaded = ApplicationProfileStore.getApplicationProfile(context, true);
        assertEquals("WORKSHOP", loaded.getChannelName());
        assertEquals("00:11:22:33:44:55", loaded.getUserProfile().getLastBluetoothDevice().getMac());
    }

    @Test
    public void brokenOrMissingFileGivesTheDefaultProfile() throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        ApplicationProfile profile = ApplicationProfileStore.getApplicationProfile(context, true);
        assertEquals(Locale.getDefault().toLanguageTag(), profile.getUserProfile().getCulture());
        assertNull(profile.getModelProfile().getCloudPadServiceUri());
        // the default is marked changed, so the next save writes a sound file over the broken one
        assertTrue(profile.isChanged());
        assertTrue(ApplicationProfileStore.saveApplicationProfile(profile));
        assertNotNull(ApplicationProfile.fromJSON(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));

        // a UI package whose folder is gone is dropped on load
        profile.getUserProfile().setCulture("fr-FR");
        UIPackage ui = new UIPackage();
        ui.setPath(new File(context.getFilesDir(), "gone").getPath());
        profile.setUiPackage(ui);
        assertTrue(ApplicationProfileStore.saveApplicationProfile(profile));
        profile = ApplicationProfileStore.getApplicationProfile(context, true);
        assertEquals("fr-FR", profile.getUserProfile().getCulture());
        assertNull(profile.getUiPackage());
    }

    @Test
    public void upgradeTakesAFlagThatTheOtherProfileLacksAsUnset() {
        ModelProfile local = new ModelProfile();
        local.setSupportTpms(true);
        local.setMailPort(25);
        assertTrue(ModelProfile.upgrade(new ModelProfile(), local));
        assertNull(local.getSupportTpms());
        assertNull(local.getMailPort());
    }
}
