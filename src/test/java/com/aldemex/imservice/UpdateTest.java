/*
 * Checks the update flow end to end. It covers UpdateParser's handling of good and malformed
 * answers, and the prompt that opening LoginActivity brings up, with the download and installer
 * launch that follow. It also covers a manual check that reports the app is current, and the
 * Wi-Fi-only setting stopping any check. The server started in TestSupport offers version 1.0.6
 * and serves the bytes of APK, which the installer test compares with the downloaded file.
 */
package com.aldemex.imservice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.aldemex.framework.update.UpdateInfo;
import com.aldemex.framework.update.UpdateManager;
import com.aldemex.framework.update.UpdateParser;
import com.aldemex.imservice.uis.LoginActivity;
import com.aldemex.imservice.update.VKIMUpdaatePrompter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends TestSupport {

    @Test
    public void parserReadsAnswersAndRefusesMalformed() throws Exception {
        // A full answer with hasUpdate true maps each JSON field onto UpdateInfo's public fields.
        UpdateInfo info = new UpdateParser().parse("{\"hasUpdate\":true,\"versionName\":\"1.0.6\","
                + "\"updateContent\":\"fixes\",\"url\":\"http://127.0.0.1/download/a.apk\"}");
        assertTrue(info.hasUpdate);
        assertEquals("1.0.6", info.versionName);
        assertEquals("fixes", info.updateContent);
        assertEquals("http://127.0.0.1/download/a.apk", info.url);
        // With hasUpdate false, an answer without a url still parses.
        assertFalse(new UpdateParser().parse("{\"hasUpdate\":false,\"versionName\":\"1.0.5\"}").hasUpdate);
        // Non-JSON text and an update lacking url must both throw; fail throws AssertionError,
        // which catch (Exception) does not catch, so a parse that succeeds still fails the test.
        for (String malformed : new String[]{"<html>", "{\"hasUpdate\":true}"}) {
            try {
                new UpdateParser().parse(malformed);
                fail(malformed);
            } catch (Exception expected) {
                // an update without a download URL is no answer either
            }
        }
    }

    @Test
    public void checkOnLoginPromptsDownloadsAndStartsInstaller() throws Exception {
        // Creating LoginActivity starts the update check by itself, so the test only waits for the
        // dialog, whose title carries the offered version.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.0.6", shadowOf(dialog).getTitle().toString());

        // The positive button starts the download; peekNextStartedActivity leaves the Intent
        // queued while polling, and getNextStartedActivity then takes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent installer = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer's data Uri names the downloaded file, whose bytes must equal APK exactly.
        assertArrayEquals(TestSupport.APK, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
    }

    @Test
    public void manualCheckSaysUpToDateAndWifiOnlyChecksNothingOffWifi() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The current version is given as 1.0.6, the version the server was started with, so the
        // manual check should end in the up-to-date toast.
        UpdateManager.setUrl(System.getProperty("im.updateUrl"), "IM", "id", "secret", "1.0.6", "phone");
        UpdateManager.create(login).setManual(true).setPrompter(new VKIMUpdaatePrompter(login)).check();
        TestSupport.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // Clears the toast from the first check so the null assertion sees only what the second
        // check produces.
        ShadowToast.reset();
        // With Wi-Fi only set, and the Robolectric device taken to be off Wi-Fi, the second check
        // should show nothing.
        UpdateManager.setWifiOnly(true);
        UpdateManager.create(login).setManual(true).setPrompter(new VKIMUpdaatePrompter(login)).check();
        // There is no event to wait for when nothing should happen, so the test sleeps a fixed 500
        // ms for background work, then drains the main looper before asserting that no toast
        // appeared.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
