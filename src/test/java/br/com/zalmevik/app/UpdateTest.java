/*
 * Robolectric tests of the update flow against a local BrandingServer that serves a temporary
 * folder. Each test writes the config.json the app reads there and checks which dialog
 * MainActivity shows, either at start or after the check button. update(code) builds a published
 * update whose APK is the fixed bytes written to app.apk, with their SHA-256. A test breaks one
 * field of it (code, hash, URL, mandatory or postponement days) to reach each outcome.
 */
package br.com.zalmevik.app;

import static br.com.zalmevik.app.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.BrandingServer;

/** Update checks, postponement, download and install, against the branding server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String CHECK = "VERIFICAR ATUALIZAÇÕES", PROMPT = "Atualização disponível";
    /**
     * The tests only compare these bytes with their hash and with the downloaded copy.
     */
    private static final byte[] APK = "not really an apk".getBytes(StandardCharsets.UTF_8);
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private BrandingServer server;

    @Before public void startServer() throws Exception {
        server = new BrandingServer(folder.getRoot(), 0);
        System.setProperty("myplayer.server", server.base());
        Files.write(folder.getRoot().toPath().resolve("app.apk"), APK);
    }

    @After public void stopServer() { server.close(); System.clearProperty("myplayer.server"); }

    private JSONObject update(int code) throws Exception {
        // In these tests code 2 gives the already-up-to-date message, and code 3 or 4 gives a
        // prompt.
        return new JSONObject().put("habilitada", true).put("version_code", code).put("versao", "1." + code)
                .put("apk_url", server.base() + "app.apk").put("sha256", sha256(APK));
    }

    private void publish(JSONObject update) throws Exception {
        Files.write(folder.getRoot().toPath().resolve("config.json"),
                new JSONObject().put("atualizacao", update).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(byte[] data) throws Exception {
        // BigInteger with signum 1 reads the digest as unsigned, and %064x keeps leading zeros, so
        // a digest starting with byte 0x0a still yields 64 digits starting with 0a.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }

    @Test public void manualCheckWithNoServerReportsFailure() throws Exception {
        // Takes a free port and closes it at once, so nothing listens there and the connection
        // fails.
        int port; try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        System.setProperty("myplayer.server", "https://localhost:" + port + "/branding-server/");
        MainActivity activity = start();
        assertEquals("br.com.zalmevik.app", activity.getPackageName());
        onScreen(activity, CHECK).performClick();
        // No owner is given, since any showing dialog with this text proves the failure was
        // reported.
        await(() -> inDialog("Falha na consulta"));
    }

    @Test public void startupPromptsForPublishedUpdateAndStaysSilentOtherwise() throws Exception {
        publish(update(3));
        MainActivity first = start();
        await(() -> inDialog(first, PROMPT));
        // With this APK URL, the second start's own check must stay silent, and only the manual
        // check may report the update as unavailable.
        publish(update(3).put("apk_url", "http://localhost/app.apk"));
        MainActivity second = start();
        onScreen(second, CHECK).performClick();
        await(() -> inDialog(second, "Atualização indisponível"));
        assertEquals("the startup check stayed silent", 1, dialogs(second).size());
    }

    @Test public void manualCheckReportsEachOutcome() throws Exception {
        MainActivity activity = start();
        // Each case republishes config.json and clicks check again on the same activity. The
        // awaited text only has to appear in one of its showing dialogs.
        String[][] cases = {
                {"{\"habilitada\":false}", "Nenhuma atualização publicada."},
                {update(2).toString(), "Você já está na versão 1.0.0."},
                {update(3).put("sha256", "abc").toString(), "Atualização indisponível"},
                {update(3).toString(), PROMPT}};
        for (String[] c : cases) {
            publish(new JSONObject(c[0]));
            onScreen(activity, CHECK).performClick();
            await(() -> inDialog(activity, c[1]));
        }
    }

    @Test public void postponingSilencesStartupForThatCodeOnly() throws Exception {
        publish(update(3));
        MainActivity first = start();
        // ADIAR leads to a choice of delays; picking 7 days closes the prompt.
        await(() -> inDialog(first, "ADIAR")).performClick();
        await(() -> inDialog(first, "DAQUI A 7 DIAS")).performClick();
        assertNull(inDialog(first, PROMPT));

        MainActivity second = start();
        // Waiting for first's prompt therefore also lets second's start-up check finish, so its
        // empty dialog list below is meaningful.
        onScreen(first, CHECK).performClick();   // queued after second's startup check
        await(() -> inDialog(first, PROMPT));
        assertEquals("postponed code 3 stays silent at startup", 0, dialogs(second).size());

        // An empty adiamento_dias gives no delay to pick, so AGORA NÃO only dismisses. Code 3's
        // postponement does not cover code 4, so third is prompted at start.
        publish(update(4).put("adiamento_dias", new JSONArray()));
        MainActivity third = start();
        await(() -> inDialog(third, "AGORA NÃO")).performClick();
        assertNull(inDialog(third, PROMPT));
    }

    @Test public void mandatoryPromptShowsAgainAfterTheActivityIsRecreated() throws Exception {
        publish(update(3).put("obrigatoria", true));
        // The controller is kept so the same screen can be recreated and finally torn down.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> inDialog(screen.get(), "Atualização obrigatória"));
        screen.recreate();   // the prompt's window goes with the old activity, unlike a dismiss
        await(() -> inDialog(screen.get(), "Atualização obrigatória"));
        screen.pause().stop().destroy();
    }

    @Test public void installButtonDownloadsVerifiesAndHandsOverTheApk() throws Exception {
        // A throwaway activity only resolves the downloads folder; the last assertion reads the
        // update back from this file.
        File apk = new File(start().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "myplayer-update.apk");
        // The hash of other bytes makes the download fail verification.
        publish(update(3).put("sha256", sha256("tampered".getBytes(StandardCharsets.UTF_8))));
        MainActivity activity = start();
        await(() -> inDialog(activity, "BAIXAR E INSTALAR")).performClick();
        await(() -> inDialog(activity, "Download não concluído"));
        // Neither the finished file nor the .part file written during the download may remain
        // after a failed check.
        assertFalse(apk.exists());
        assertFalse(new File(apk.getPath() + ".part").exists());

        publish(update(3));
        onScreen(activity, CHECK).performClick();
        await(() -> inDialog(activity, "BAIXAR E INSTALAR")).performClick();
        // Without permission to install packages, the app first sends the user to the
        // unknown-sources settings.
        await(() -> inDialog(activity, "ABRIR CONFIGURAÇÕES")).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        // Granting the permission lets the third try go on to the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        onScreen(activity, CHECK).performClick();
        await(() -> inDialog(activity, "BAIXAR E INSTALAR")).performClick();
        // Awaited because the install intent is only started after the download finishes on
        // another thread.
        Intent install = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through the app's FileProvider authority, not as a file URI.
        assertTrue(install.getData().toString().startsWith("content://br.com.zalmevik.app.fileprovider/"));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }
}
