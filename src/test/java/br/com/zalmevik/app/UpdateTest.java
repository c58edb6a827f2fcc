package br.com.zalmevik.app;

import static br.com.zalmevik.app.Screens.*;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @After public void clearSetting() { System.clearProperty("myplayer.server"); }

    @Test public void manualCheckWithNoServerReportsFailure() throws Exception {
        int port; try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        System.setProperty("myplayer.server", "https://localhost:" + port + "/branding-server/");
        MainActivity activity = start();
        assertEquals("br.com.zalmevik.app", activity.getPackageName());
        onScreen(activity, "VERIFICAR ATUALIZAÇÕES").performClick();
        await(() -> inDialog("Falha na consulta"));
    }
}
