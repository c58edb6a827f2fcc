/*
 * Robolectric tests of the playlist controls against a local XtreamPanel. The panel knows one
 * account and serves a catalogue with one live channel and one movie. A valid get.php link lists
 * both, and choosing the movie starts a player with the panel's stream URL. A link with no
 * password is rejected on the device, and a wrong password is refused by the panel.
 */
package br.com.zalmevik.app;

import static br.com.zalmevik.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.XtreamPanel;

/** Opening an Xtream playlist, against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XtreamTest {
    private static final String LINK = "Link da lista", OPEN = "ABRIR LISTA";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private XtreamPanel panel;

    @Before public void startPanel() throws Exception {
        File catalogue = folder.newFile("catalogue.json");
        Files.write(catalogue.toPath(), ("{\"live\":[{\"stream_id\":11,\"name\":\"Canal Um\",\"category_id\":\"1\"}],"
                + "\"vod\":[{\"stream_id\":21,\"name\":\"Filme Dois\",\"category_id\":\"2\",\"container_extension\":\"mkv\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        // The account the panel accepts, matching the username and password in the links below.
        panel = new XtreamPanel("ana", "s3nha", catalogue, 0);
    }

    @After public void stopPanel() { panel.close(); }

    @Test public void playlistListsChannelsAndMoviesAndPlaysTheChosenOne() {
        MainActivity activity = start();
        // The path before get.php, here /painel, carries over into the stream URL checked at the
        // end.
        onScreen(activity, LINK).setText(panel.base() + "/painel/get.php?username=ana&password=s3nha&type=m3u_plus");
        onScreen(activity, OPEN).performClick();
        await(() -> onScreen(activity, "1 canais e 1 filmes."));
        assertNotNull(onScreen(activity, "Canal: Canal Um"));
        onScreen(activity, "Filme: Filme Dois").performClick();
        // Read without await, since the click starts the activity directly on the main thread.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // movie, user, password, then the stream id with the catalogue's mkv extension.
        assertEquals(panel.base() + "/painel/movie/ana/s3nha/21.mkv", play.getDataString());
    }

    @Test public void invalidLinkAndRefusedAccountAreReported() {
        MainActivity activity = start();
        onScreen(activity, LINK).setText(panel.base() + "/get.php?username=ana");
        onScreen(activity, OPEN).performClick();
        // Checked without await because the handler rejects a link that has no password
        // synchronously.
        assertNotNull("reported at once, with no request", onScreen(activity, "Link inválido"));

        // The link is well formed, so it reaches the panel; the refusal arrives through auth on
        // the worker thread.
        onScreen(activity, LINK).setText(panel.base() + "/get.php?username=ana&password=errada");
        onScreen(activity, OPEN).performClick();
        await(() -> onScreen(activity, "Acesso recusado"));
    }
}
