/*
 * Builds the launcher screen in code as one vertical column inside a scroll view, with a button
 * for each job: update check, token save and device registration, recovery of the token from the
 * server, and opening an Xtream playlist. The playlist's channels and movies become buttons that
 * start a video player. run carries every network job out on a new thread and posts its outcome
 * string back to the shared status line. The token field starts with the backed-up token, and a
 * restored token with no device key yet is registered at start.
 */
package br.com.zalmevik.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/** The launcher screen, built in code: it starts the update check and holds the update, recovery and playlist controls. */
public final class MainActivity extends Activity {
    private LinearLayout screen;
    private TextView status;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen = new LinearLayout(this); screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(AppUpdater.dp(this, 16), AppUpdater.dp(this, 14), AppUpdater.dp(this, 16), AppUpdater.dp(this, 14));
        screen.setBackgroundColor(0xFF100B2F);
        screen.addView(AppUpdater.label(this, "MyPlayer", 20f, 0xFFFFFFFF, true));
        // add returns the view it placed, so the listener is attached in the same expression.
        add(AppUpdater.action(this, "VERIFICAR ATUALIZAÇÕES", true)).setOnClickListener(v -> AppUpdater.check(this));

        TrustedRecovery trust = new TrustedRecovery(this);
        // Shown in the field; restored.isEmpty() further down needs this to be non-null.
        String restored = RecoveryBackup.restoredToken(this);
        EditText token = field("Token de instalação"); token.setText(restored);
        add(AppUpdater.action(this, "SALVAR TOKEN E REGISTRAR", false)).setOnClickListener(v -> {
            String typed = token.getText().toString().trim();
            // The typed text is backed up before registration starts, so it is kept even when
            // registration then fails.
            RecoveryBackup.save(this, typed);
            register(trust, typed);
        });
        add(AppUpdater.action(this, "RECUPERAR INSTALAÇÃO", false)).setOnClickListener(v -> run(() -> {
            // recover throws when the server refuses, and run then shows the exception's message,
            // so the field and the backup change only on success.
            String recovered = trust.recover().getString("installation_token");
            RecoveryBackup.save(this, recovered);
            // This lambda runs on run's worker thread, so touching the field has to be posted to
            // the UI thread.
            runOnUiThread(() -> token.setText(recovered));
            return "Instalação recuperada.";
        }));

        EditText link = field("Link da lista (get.php)");
        LinearLayout streams = new LinearLayout(this); streams.setOrientation(LinearLayout.VERTICAL);
        add(AppUpdater.action(this, "ABRIR LISTA", false)).setOnClickListener(v -> {
            // Cleared first so that opening a list again replaces the entries instead of appending
            // them; if the request then fails, the list stays empty.
            streams.removeAllViews();
            XtreamClient client = XtreamClient.fromPlaylist(link.getText().toString().trim());
            // fromPlaylist gives null for a link it cannot use, so the error shows at once, before
            // any request.
            if (client == null) { status.setText("Link inválido: use um link get.php com usuário e senha."); return; }
            run(() -> {
                // Anything but auth equal to 1 counts as refused, including an answer with no
                // user_info at all.
                JSONObject user = client.object(null, null, null).optJSONObject("user_info");
                if (user == null || user.optInt("auth", 0) != 1) return "Acesso recusado pelo servidor Xtream.";
                JSONArray live = client.array("get_live_streams", null, null), movies = client.array("get_vod_streams", null, null);
                // Live channels are added first, then movies, into the streams container that sits
                // below the status line.
                runOnUiThread(() -> { list(streams, client, "live", live); list(streams, client, "movie", movies); });
                return live.length() + " canais e " + movies.length() + " filmes.";
            });
        });

        // status exists only from here on, so nothing that calls run may happen earlier in
        // onCreate.
        status = add(AppUpdater.label(this, "", 13f, 0xFFE7DFFF, false));
        add(streams);
        // The whole column sits in a scroll view so that long stream lists stay reachable.
        ScrollView scroll = new ScrollView(this); scroll.addView(screen); setContentView(scroll);
        AppUpdater.checkOnStartup(this);
        // This must stay after status is created, because register calls run, which writes to
        // status. A token restored from backup on a device that has no key yet is enrolled without
        // a click.
        if (!restored.isEmpty() && !trust.hasKey()) register(trust, restored);
    }

    private <V extends View> V add(V view) {
        // Each control gets the full width, its own height and a 10 dp gap above it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.topMargin = AppUpdater.dp(this, 10);
        screen.addView(view, lp); return view;
    }

    private EditText field(String hint) {
        EditText field = add(new EditText(this)); field.setHint(hint); field.setSingleLine(true);
        field.setTextColor(0xFFFFFFFF); field.setHintTextColor(0xFFB9A8E0);
        return field;
    }

    /** Registers this device for the token, off the main thread. */
    private void register(TrustedRecovery trust, String token) {
        run(() -> { trust.enroll(token); return "Dispositivo registrado."; });
    }

    /** Adds a control for each stream; choosing one hands its URL to a video player. */
    private void list(LinearLayout into, XtreamClient client, String type, JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            TextView entry = AppUpdater.action(this, ("live".equals(type) ? "Canal: " : "Filme: ") + item.optString("name"), false);
            // The URL is built once, when the list is made. A missing container_extension is
            // passed as null, and a missing stream_id as 0.
            Uri url = Uri.parse(client.streamUrl(type, item.optInt("stream_id"), item.optString("container_extension", null)));
            entry.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(url, "video/*")));
            // 6 dp gap, tighter than the 10 dp between the main controls.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.topMargin = AppUpdater.dp(this, 6);
            into.addView(entry, lp);
        }
    }

    /** Runs a job off the main thread and shows its outcome, or its error, in the status line. */
    private void run(Callable<String> job) {
        // Set at once on the calling main thread, before the worker starts.
        status.setText("Aguarde...");
        new Thread(() -> {
            String outcome;
            // Any exception becomes the status text: its message, or its toString when the message
            // is null, so a bare NullPointerException shows as java.lang.NullPointerException.
            try { outcome = job.call(); } catch (Exception e) { outcome = e.getMessage() != null ? e.getMessage() : e.toString(); }
            // outcome is assigned in two branches, so it is not effectively final; this copy is
            // what the UI-thread lambda can capture.
            String shown = outcome;
            runOnUiThread(() -> status.setText(shown));
        }).start();
    }
}
