/*
 * Exercises the row context menus of Audio324075 and Audio324076 under Robolectric. Picking
 * Ringtone, Notification sound or Alarm sound either reaches SetRingtoneService, whose media-store
 * inserts, updates and RingtoneManager defaults the assertions inspect, or is refused with a toast
 * and no service started. setUp mounts external storage and grants write-storage permission.
 * Single tests undo these to go down the write-settings dialog, storage rationale, missing storage
 * and missing telephony paths. Every case opens a screen with open(), picks an entry with
 * choose(), which finds it by title in the menu the row itself builds, and then delivers the
 * host's queued work.
 */
package com.talvano.mp3couveryamaulanaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A row's context menu sets the track as ringtone, notification sound or alarm sound through the
 * screens' write-settings and storage permission steps and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * A relative path, resolved against the working directory the tests run in; it is used to
     * compare the bytes written for the third bundled track.
     */
    private static final String ASSETS = "src/main/assets/Audio324075/playlist_804393_622418_324075/";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // Mounted by default; the missing-storage test sets MEDIA_REMOVED after this runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void ringtoneNotificationAndAlarmFromContextMenuBecomeTheDefaultSounds() throws Exception {
        Activity a = open(Audio324075.class);
        ShadowContentResolver resolver = shadowOf(host.app.getContentResolver());
        // Fixes the ids the shadow resolver gives to inserts, so the third track's row lands at
        // the uri ending in /3 registered below.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Captures what the service writes into that media-store entry, compared byte for byte
        // with the asset at the end.
        resolver.registerOutputStream(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/3"), written);

        // Rows 0, 1 and 2 each get a different type, and a single delivery then runs all three
        // service starts.
        assertTrue(choose(a, 0, R.string.audio_context_menu_ringtone));
        assertTrue(choose(a, 1, R.string.audio_context_menu_notification_sound));
        assertTrue(choose(a, 2, R.string.audio_context_menu_alarm_sound));
        host.deliver();

        assertSoundSet(RingtoneManager.TYPE_RINGTONE, "Bundled One", "Ringtones/");
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, "Bundled Two", "Notifications/");
        assertSoundSet(RingtoneManager.TYPE_ALARM, "Bundled Three", "Alarms/");
        assertArrayEquals(Files.readAllBytes(Paths.get(ASSETS + "bundled_three.mp3")), written.toByteArray());
        // anyMatch only proves the set broadcast was sent at least once, not once per type.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> SetRingtoneService.ACTION_RINGTONE_SET.equals(i.getAction())));
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogOpensSettingsAndComingBackGrantedCarriesOn() throws Exception {
        // Write settings is denied through the app-op mode and storage permission is refused too,
        // so the screen has to go through both steps, settings first.
        setCanWriteSettings(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity a = open(Audio324075.class);

        choose(a, 1, R.string.audio_context_menu_alarm_sound);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the manage-write-settings screen for a result, with this
        // package's uri as data.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());

        // The result comes back as RESULT_CANCELED, yet the flow goes on: the app-op is flipped to
        // allowed first, so the screen decides from the permission state and not from the result
        // code.
        setCanWriteSettings(true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Only after settings is storage permission requested; the test grants it and answers the
        // request with the same code and permissions.
        ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.deliver();

        assertSoundSet(RingtoneManager.TYPE_ALARM, "Bundled Two", "Alarms/");
    }

    @Test
    public void refusedStoragePermissionAfterItsRationaleSetsNothing() throws Exception {
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity a = open(Audio324075.class);
        // With the rationale flag set, the screen shows its own dialog before asking the system.
        shadowOf(host.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        choose(a, 0, R.string.audio_context_menu_notification_sound);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertNotNull("storage permission requested", storage);
        a.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        // Checked before delivery: a refused permission starts no service, and even after delivery
        // the notification default stays unset.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.deliver();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamRowShowsItsMessageAndSetsNothing() throws Exception {
        // Audio324076's rows are remote, so the server has to be running before the screen opens.
        StubServerProcess.ensureStarted();
        Activity a = open(Audio324076.class);

        choose(a, 0, R.string.audio_context_menu_alarm_sound);

        // Row 0 is a live stream; the message is formatted with the name of the chosen sound type.
        assertRefused(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
                RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void missingExternalStorageShowsItsMessageAndSetsNothing() throws Exception {
        // Overrides the mounted state set in setUp.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity a = open(Audio324075.class);

        choose(a, 0, R.string.audio_context_menu_ringtone);

        assertRefused(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.ringtone)),
                RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void ringtoneWithoutTelephonyShowsItsMessageAndSetsNothing() throws Exception {
        // Both the feature flag and the phone type are cleared, and then the menu drops the
        // Ringtone entry for the row.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Activity a = open(Audio324075.class);
        assertNull("no Ringtone entry without a phone", item(a, 0, R.string.audio_context_menu_ringtone));

        // With the entry absent from the menu, a hand-built item the screen reads as the Ringtone
        // choice goes straight to onContextItemSelected, to show that the handler refuses it as
        // well.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        a.onContextItemSelected(ringtone);

        assertRefused(a.getString(R.string.unable_to_set_ringtone_on_wifi), RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void remoteFileIsFetchedAndSetAsAlarmSound() throws Exception {
        StubServerProcess.ensureStarted();
        Activity a = open(Audio324076.class);

        // Row 1 is a remote file: delivery lets the service fetch it from the server before
        // setting it.
        choose(a, 1, R.string.audio_context_menu_alarm_sound);
        host.deliver();

        assertSoundSet(RingtoneManager.TYPE_ALARM, "Remote Three", "Alarms/");
    }

    private Activity open(Class<? extends Activity> screen) throws Exception {
        Activity a = Robolectric.buildActivity(screen).setup().get();
        host.deliver();
        return a;
    }

    /** The entry of a row's context menu with the given title, as the screen builds it; null when absent. */
    private static MenuItem item(Activity a, int row, int title) {
        RecyclerView list = a.findViewById(R.id.recycler);
        ContextMenu menu = new ContextMenuBuilder(a);
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (a.getString(title).equals(menu.getItem(i).getTitle().toString()))
                return menu.getItem(i);
        return null;
    }

    private static boolean choose(Activity a, int row, int title) {
        // A missing entry fails the test with the title as its message; otherwise the screen's
        // handled flag is returned.
        MenuItem entry = item(a, row, title);
        assertNotNull(a.getString(title), entry);
        return a.onContextItemSelected(entry);
    }

    private void setCanWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // ERRORED denies and ALLOWED grants the write-settings app-op for this uid and package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default sound of the type is the media-store entry the service added for the track. */
    private void assertSoundSet(int type, String title, String folder) {
        // If several updates touched the default uri, the last one's values are checked. The
        // insert with the title and folder is checked separately. IS_ALARM and IS_RINGTONE must
        // each be present and true only for their own type, e.g. both false for TYPE_NOTIFICATION.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull("default sound of type " + type, uri);
        ContentValues values = shadowOf(host.app.getContentResolver()).getUpdateStatements().stream()
                .filter(s -> uri.equals(s.getUri())).map(ShadowContentResolver.UpdateStatement::getContentValues)
                .reduce((first, last) -> last).orElse(null);
        assertNotNull("media store entry for " + title, values);
        assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue("stored in " + folder, shadowOf(host.app.getContentResolver()).getInsertStatements().stream()
                .map(ShadowContentResolver.InsertStatement::getContentValues)
                .anyMatch(v -> title.equals(v.getAsString(MediaStore.MediaColumns.TITLE))
                        && folder.equals(v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))));
        assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(type == RingtoneManager.TYPE_RINGTONE,
                values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    private void assertRefused(String message, int type) throws Exception {
        // The toast text must match exactly, no service may have started, and the type's default
        // sound must still be unset.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }
}
