/*
 * Robolectric tests that drive MainActivity's token controls against a local BrandingServer.
 * Saving a token enrolls a key and asks for one backup. A backed-up token is enrolled at start and
 * can be recovered after the local copy is wiped. Recovery with no key fails, and recovery with a
 * replaced key is refused. Each test gets a new server on a free port, points the app at it
 * through myplayer.server, installs an empty in-memory keystore and fixes ANDROID_ID.
 */
package br.com.zalmevik.app;

import static br.com.zalmevik.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Context;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BrandingServer;

/** Token backup, device registration and recovery, against the branding server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789ABCDEF";
    private static final String FIELD = "Token de instalação", SAVE = "SALVAR TOKEN E REGISTRAR", RECOVER = "RECUPERAR INSTALAÇÃO";
    private static final String REGISTERED = "Dispositivo registrado.";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private BrandingServer server;

    @Before public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base() reports the one actually bound.
        server = new BrandingServer(folder.getRoot(), 0);
        System.setProperty("myplayer.server", server.base());
        // Replacing the provider drops any key left by an earlier test, so every test starts
        // without a device key.
        AndroidKeyStoreProvider.install();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4086");
    }

    /**
     * Clearing the property keeps later tests from reaching this stopped server.
     */
    @After public void stopServer() { server.close(); System.clearProperty("myplayer.server"); }

    /** Clicks the control and waits for the status line to show this outcome. */
    private static void clickAndAwait(MainActivity activity, String control, String outcome) {
        onScreen(activity, control).performClick();
        await(() -> onScreen(activity, outcome));
    }

    @Test public void savedTokenIsBackedUpAndComesBackAtNextStart() {
        MainActivity activity = start();
        onScreen(activity, FIELD).setText(TOKEN);
        clickAndAwait(activity, SAVE, REGISTERED);
        assertTrue(new TrustedRecovery(context).hasKey());
        // Exactly one backup request so far, from the first save.
        assertEquals(1, shadowOf(new BackupManager(context)).getDataChangedCount());

        // A malformed value still registers, yet the backup must keep the earlier token, as the
        // fresh start below shows.
        onScreen(activity, FIELD).setText("not-a-token");
        clickAndAwait(activity, SAVE, REGISTERED);
        // A new activity fills the field from the backup, so this checks what was stored, not what
        // the field held.
        assertEquals(TOKEN, onScreen(start(), FIELD).getText().toString());
    }

    @Test public void restoredTokenIsEnrolledAtStartAndRecoveredAfterLoss() {
        RecoveryBackup.save(context, TOKEN);
        MainActivity first = start();
        // Waiting for the start-up registration makes sure the server knows the device before the
        // local copy is wiped.
        await(() -> onScreen(first, REGISTERED));
        // Only the token backup is lost; the device key in the keystore survives and is what
        // recovery signs with.
        context.getSharedPreferences("myplayer_recovery_backup", Context.MODE_PRIVATE).edit().clear().commit();

        MainActivity activity = start();
        assertEquals("", onScreen(activity, FIELD).getText().toString());
        clickAndAwait(activity, RECOVER, "Instalação recuperada.");
        assertEquals(TOKEN, onScreen(activity, FIELD).getText().toString());
        // Recovery also writes the recovered token back into the backup.
        assertEquals(TOKEN, RecoveryBackup.restoredToken(context));
    }

    @Test public void recoveringWithoutKeyShowsKeyMissing() {
        // setUp left the keystore empty, so there is no device key to recover with.
        clickAndAwait(start(), RECOVER, "TRUST_KEY_MISSING");
    }

    @Test public void redeemWithAnotherKeyIsRefused() throws Exception {
        MainActivity activity = start();
        onScreen(activity, FIELD).setText(TOKEN);
        clickAndAwait(activity, SAVE, REGISTERED);
        // A fresh keystore with a new key pair under this alias means the app now signs with a key
        // the server never enrolled, so redeem is answered with 403.
        AndroidKeyStoreProvider.install();
        KeyPairGenerator other = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        other.initialize(new KeyGenParameterSpec.Builder("myplayer_device_trust_rsa_v1", KeyProperties.PURPOSE_SIGN).setKeySize(2048).build());
        other.generateKeyPair();
        clickAndAwait(activity, RECOVER, "Assinatura inválida");
    }
}
