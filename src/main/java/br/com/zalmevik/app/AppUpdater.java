/*
 * Checks a remote JSON manifest for a newer build, asks the user about it through custom-drawn
 * dialogs, and downloads, verifies and hands the APK to the system installer. checkInternal reads
 * the manifest on the background executor, validates the version code, the HTTPS link and the
 * SHA-256 value, honours any stored postponement, then posts to the main-thread handler to build
 * the prompt. The install button leads to download, which streams the file to disk while hashing
 * it and, on a match, calls install back on the main thread. The small builders dp, bg, label and
 * action style every dialog, and message lets background code show a result dialog.
 */
package br.com.zalmevik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUpdater {
    /**
     * Path appended to Api.server() to form the manifest address, so the server value must end
     * with a separator.
     */
    private static final String MANIFEST = "config.json";
    /**
     * Preference file holding one postponement: the version code that was put off and the
     * epoch-millisecond time it stays quiet until.
     */
    private static final String PREF = "myplayer_update_reminder";
    private static final String PREF_CODE = "code";
    private static final String PREF_UNTIL = "until";
    /**
     * A single thread runs every manifest check and download in submission order, so a download
     * queued behind a slow check waits for it to finish or time out.
     */
    private static final ExecutorService BG = Executors.newSingleThreadExecutor();
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static Activity mandatoryPromptOwner = null;
    private AppUpdater() {}


    /**
     * A postponement applies only to the exact code it was saved for; a newer published code
     * ignores it. With nothing stored, the code reads -1 and the time reads 0, so nothing is
     * deferred.
     */
    private static boolean deferred(Activity activity, int code) {
        SharedPreferences preferences = activity.getSharedPreferences(PREF, Activity.MODE_PRIVATE);
        return preferences.getInt(PREF_CODE, -1) == code
                && System.currentTimeMillis() < preferences.getLong(PREF_UNTIL, 0L);
    }
    private static void postpone(Activity activity, int code, int days) {
        // Worked example: 7 days is 7 × 86,400,000 = 604,800,000 ms added to now; the long factors
        // keep the product from overflowing int arithmetic.
        long until = System.currentTimeMillis() + days * 24L * 60L * 60L * 1000L;
        activity.getSharedPreferences(PREF, Activity.MODE_PRIVATE).edit()
                .putInt(PREF_CODE, code).putLong(PREF_UNTIL, until).apply();
    }
    /**
     * Startup checks stay silent on every outcome except a prompt, and they respect postponements
     * for optional updates; manual checks report each outcome through message.
     */
    public static void checkOnStartup(Activity activity) { checkInternal(activity, true); }
    public static void check(Activity activity) { checkInternal(activity, false); }
    private static void checkInternal(Activity activity, boolean startup) {
        BG.execute(() -> {
            try {
                JSONObject manifest = jsonFromUrl(Api.server() + MANIFEST);
                JSONObject update = manifest.optJSONObject("atualizacao");
                if (update == null || !update.optBoolean("habilitada", false)) {
                    // A missing "atualizacao" object and one whose "habilitada" flag is false or
                    // absent are treated the same.
                    if (!startup) message(activity, "Atualizações", "Nenhuma atualização publicada.");
                    return;
                }
                // A missing or non-numeric "version_code" becomes -1, which falls into the
                // already-current branch below.
                int latest = update.optInt("version_code", -1);
                // installed version code
                if (latest <= 2) {
                    if (!startup) message(activity, "MyPlayer atualizado", "Você já está na versão 1.0.0.");
                    return;
                }
                String url = update.optString("apk_url", "").trim();
                String sha = update.optString("sha256", "").trim();
                boolean mandatory = update.optBoolean("obrigatoria", false);
                // The hash must be exactly 64 hex digits in either case; download later compares
                // its lowercase digest ignoring case, so uppercase published values still match.
                if (!url.startsWith("https://") || !sha.matches("(?i)[0-9a-f]{64}")) {
                    if (!startup) message(activity, "Atualização indisponível", "O servidor não publicou um APK HTTPS com SHA-256 válido.");
                    return;
                }
                // Mandatory updates skip the postponement check, so a saved deferral cannot hide
                // them.
                if (startup && !mandatory && deferred(activity, latest)) return;
                JSONArray optionsJson = update.optJSONArray("adiamento_dias");
                ArrayList<Integer> options = new ArrayList<>();
                if (optionsJson != null) {
                    for (int i = 0; i < optionsJson.length(); i++) {
                        int value = optionsJson.optInt(i, 0);
                        // Keeps values from 1 to 30, drops repeats and keeps the published order;
                        // for example [0, 7, 7, 45, 2] becomes [7, 2]. An array with no valid
                        // entries leaves the list empty, which turns the postpone button into a
                        // plain dismiss.
                        if (value > 0 && value <= 30 && !options.contains(value)) options.add(value);
                    }
                } else {
                    // Used only when "adiamento_dias" is absent or not an array.
                    options.add(1); options.add(2); options.add(7);
                }
                final String version = update.optString("versao", "nova versão"), notes = update.optString("descricao", "Melhorias e correções.");
                UI.post(() -> {
                    // The activity may have closed while the network call ran; building a dialog
                    // on it then would fail, so the prompt is dropped.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // This owner is only read and written on the main thread. A visible mandatory
                    // prompt blocks every further prompt until it is dismissed or its activity is
                    // destroyed, but optional prompts do not block each other.
                    if (mandatoryPromptOwner != null && !mandatoryPromptOwner.isDestroyed()) return;
                    if (mandatory) mandatoryPromptOwner = activity;
                    showUpdateDialog(activity, version, notes, url, sha, mandatory, latest, options);
                });
            } catch (Exception ex) {
                // Covers network failures, non-200 replies, oversized bodies and malformed JSON
                // alike; startup checks swallow them.
                if (!startup) message(activity, "Falha na consulta", "Não foi possível consultar atualizações. Verifique a conexão ou tente novamente.");
            }
        });
    }

    static int dp(Activity activity, float value) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 1.4 dp at density 2.0 gives
        // 2.8 + 0.5 = 3.3, so 3 px.
        return (int) (value * activity.getResources().getDisplayMetrics().density + .5f);
    }
    private static GradientDrawable bg(Activity activity, int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(activity, radius));
        // A stroke value of 0 skips the border entirely; any other value draws a 1.4 dp border in
        // that colour.
        if (stroke != 0) drawable.setStroke(dp(activity, 1.4f), stroke);
        return drawable;
    }
    static TextView label(Activity activity, String text, float sp, int color, boolean bold) {
        TextView view = new TextView(activity); view.setText(text); view.setTextSize(sp);
        view.setTextColor(color); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }

    static TextView action(Activity activity, String text, boolean primary) {
        TextView button = label(activity, text, 13f, 0xFFFFFFFF, true);
        button.setGravity(Gravity.CENTER); button.setFocusable(true); button.setClickable(true);
        button.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12));
        button.setBackground(bg(activity, primary ? 0xFF673BB4 : 0xFF2E214D, primary ? 0xFF9B63FB : 0xFF644695, 11));
        // Focus swaps the background and enlarges the view by 4%, giving remote and keyboard users
        // a visible cursor; losing focus restores a resting background and scale 1.
        button.setOnFocusChangeListener((v, focused) -> {
            button.setBackground(bg(activity, focused ? 0xFF713AC8 : primary ? 0xFF493077 : 0xFF21183E, focused ? 0xFF41D8FF : 0xFF644695, 11));
            button.setScaleX(focused ? 1.04f : 1f); button.setScaleY(focused ? 1.04f : 1f);
        });
        return button;
    }

    /**
     * A mandatory prompt offers no postpone button and cannot be cancelled with back, leaving
     * install as its only action; options and code are used only by the postpone path.
     */
    private static void showUpdateDialog(Activity activity, String version, String notes, String url, String sha, boolean mandatory, int code, ArrayList<Integer> options) {
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 14));
        content.setBackground(bg(activity, 0xFF100B2F, 0xFF854AED, 14));

        TextView title = label(activity, mandatory ? "Atualização obrigatória" : "Atualização disponível", 18f, 0xFFFFFFFF, true);
        content.addView(title);
        TextView subtitle = label(activity, mandatory ? "Para continuar, instale a nova versão do MyPlayer." : "Uma nova versão do MyPlayer está disponível.", 12f, 0xFFE7DFFF, false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); sp.topMargin = dp(activity, 5); content.addView(subtitle, sp);

        LinearLayout details = new LinearLayout(activity); details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(dp(activity, 11), dp(activity, 9), dp(activity, 11), dp(activity, 9));
        details.setBackground(bg(activity, 0xFF1B153D, 0, 12));
        details.addView(label(activity, "Versão instalada: 1.0.0", 12f, 0xFFDFD3F6, false));
        TextView newVersion = label(activity, "Nova versão: " + version, 13f, 0xFF23CEFF, true);
        LinearLayout.LayoutParams nvp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); nvp.topMargin = dp(activity, 4); details.addView(newVersion, nvp);
        if (notes != null && !notes.isEmpty()) { TextView noteView = label(activity, notes, 12f, 0xFFFFFFFF, false); LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); np.topMargin = dp(activity, 6); details.addView(noteView, np); }
        LinearLayout.LayoutParams dt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); dt.topMargin = dp(activity, 10); content.addView(details, dt);

        LinearLayout controls = new LinearLayout(activity); controls.setOrientation(LinearLayout.HORIZONTAL); controls.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // Touching outside never closes either kind of prompt; back closes only the optional one.
        dialog.setCancelable(!mandatory); dialog.setCanceledOnTouchOutside(false);
        TextView postpone = null;
        if (!mandatory) {
            postpone = action(activity, options.isEmpty() ? "AGORA NÃO" : "ADIAR", false);
            // With an empty option list the button just dismisses without saving anything, so the
            // next startup check prompts again.
            postpone.setOnClickListener(v -> { if (options.isEmpty()) dialog.dismiss(); else showPostponeDialog(activity, dialog, code, options); });
            controls.addView(postpone);
        }
        TextView install = action(activity, mandatory ? "ATUALIZAR AGORA" : "BAIXAR E INSTALAR", true);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); bp.leftMargin = dp(activity, 9); controls.addView(install, bp);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); cp.topMargin = dp(activity, 12); content.addView(controls, cp);
        // The prompt is dismissed before the download starts, which also clears the mandatory
        // owner through the dismiss listener below.
        install.setOnClickListener(v -> { dialog.dismiss(); download(activity, url, sha); });
        // Explicit ids and focus links let a directional pad move between the two buttons; the key
        // listeners also consume left and right presses so focus lands on the partner button.
        if (postpone != null) { postpone.setId(View.generateViewId()); install.setId(View.generateViewId()); postpone.setNextFocusRightId(install.getId()); install.setNextFocusLeftId(postpone.getId());
            TextView p = postpone; install.setOnKeyListener((v, keyCode, event) -> { if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { p.requestFocus(); return true; } return false; });
            postpone.setOnKeyListener((v, keyCode, event) -> { if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { install.requestFocus(); return true; } return false; });
        }
        // Clearing the owner on dismiss lets a later check show the mandatory prompt again, for
        // example after the install button dismissed it.
        dialog.setOnDismissListener(d -> { if (mandatory) mandatoryPromptOwner = null; });
        // The window is only available for styling after show(), so the background and size are
        // set afterwards.
        dialog.setView(content); dialog.show();
        Window window = dialog.getWindow();
        // The transparent window background lets the rounded drawable show its corners. Width
        // example: at density 2.0 on a 720 px screen, min(820, 720 − 48) gives 672 px.
        if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.setLayout(Math.min(dp(activity, 410), activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24)), ViewGroup.LayoutParams.WRAP_CONTENT); }
        // Focus starts on install so a single select press on a remote begins the update.
        install.requestFocus();
    }

    /**
     * The chooser uses the builder defaults for cancelling, so backing out of it returns to the
     * still-open update prompt.
     */
    private static void showPostponeDialog(Activity activity, AlertDialog parent, int code, ArrayList<Integer> options) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 14));
        content.setBackground(bg(activity, 0xFF100B2F, 0xFF854AED, 14));
        content.addView(label(activity, "Lembrar da atualização em:", 17f, 0xFFFFFFFF, true));
        AlertDialog chooser = new AlertDialog.Builder(activity).create();
        for (Integer days : options) {
            String text = days == 1 ? "AMANHÃ" : "DAQUI A " + days + " DIAS";
            TextView item = action(activity, text, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(activity, 8); content.addView(item, lp);
            // Saving the deferral and then closing both dialogs means one press ends the whole
            // flow; the parent's dismiss listener does nothing here because this path exists only
            // for optional updates.
            item.setOnClickListener(v -> { postpone(activity, code, days); chooser.dismiss(); parent.dismiss(); });
        }
        chooser.setView(content); chooser.show();
        Window window = chooser.getWindow();
        if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.setLayout(Math.min(dp(activity, 350), activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24)), ViewGroup.LayoutParams.WRAP_CONTENT); }
    }

    /**
     * Blocking call meant for the background executor. A non-200 status throws before the body is
     * read, and the connection is released in every case.
     */
    private static JSONObject jsonFromUrl(String link) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        connection.setConnectTimeout(10_000); connection.setReadTimeout(12_000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[65_536]; int total=0, count; ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The running total caps the body at 65,536 bytes: a body of exactly that size is
                // accepted, one byte more throws.
                while ((count = input.read(buffer)) != -1) { total += count; if (total > 65_536) throw new IllegalArgumentException("Manifest too large"); out.write(buffer, 0, count); }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
    private static void download(Activity activity, String link, String sha) {
        // The progress dialog cannot be cancelled, so the user waits until the background task
        // dismisses it on success or failure.
        ProgressDialog progress = new ProgressDialog(activity); progress.setTitle("Atualização do MyPlayer"); progress.setMessage("Baixando APK..."); progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); progress.setMax(100); progress.setCancelable(false); progress.show();
        BG.execute(() -> {
            File apk = null, part = null;
            try {
                File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (directory == null) throw new IllegalStateException("Sem espaço de download");
                if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Não foi possível preparar pasta");
                // Bytes go to the ".part" file first; the final name only ever holds a file whose
                // hash matched.
                part = new File(directory, "myplayer-update.apk.part"); apk = new File(directory, "myplayer-update.apk");
                HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
                connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("HTTP " + connection.getResponseCode());
                    int length = connection.getContentLength(); long done=0; MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                        // Each chunk is written and hashed in the same pass, so the file never has
                        // to be read back. Progress is a percentage of the declared length:
                        // 500,000 of 2,000,000 bytes gives 25. An unknown length (−1) keeps the
                        // bar at 0.
                        byte[] buffer = new byte[65_536]; int count; while ((count = input.read(buffer)) != -1) { output.write(buffer,0,count); digest.update(buffer,0,count); done += count; int progressValue = length > 0 ? (int) Math.min(100, done * 100 / length) : 0; UI.post(() -> { if (progress.isShowing()) progress.setProgress(progressValue); });
                        }
                    }
                    // Masking with 0xff turns negative bytes into 0–255 so each formats as exactly
                    // two lowercase hex digits.
                    StringBuilder hex = new StringBuilder(); for (byte b : digest.digest()) hex.append(String.format(Locale.US, "%02x", b & 0xff));
                    if (!hex.toString().equalsIgnoreCase(sha)) throw new SecurityException("SHA-256 diferente do publicado");
                    // An earlier download is removed first so the rename has a free target.
                    if (apk.exists() && !apk.delete()) throw new IllegalStateException("Arquivo anterior não removido");
                    if (!part.renameTo(apk)) throw new IllegalStateException("Não foi possível finalizar download");
                    // Installing needs the main thread and an activity context, so the verified
                    // file is handed back through the handler.
                    File ready = apk; UI.post(() -> { progress.dismiss(); install(activity, ready); });
                } finally { connection.disconnect(); }
            } catch (Exception ex) {
                // Any failure, including a hash mismatch, deletes the partial file; a previously
                // completed APK under the final name is left as is.
                if (part != null) part.delete();
                UI.post(() -> { progress.dismiss(); message(activity, "Download não concluído", "Não foi possível baixar ou verificar o APK. Nenhuma atualização foi instalada."); });
            }
        });
    }
    private static void install(Activity activity, File apk) {
        // On Android 8.0 and later the app needs per-app permission to request installs. Without
        // it the user is sent to settings and must start the update again, since nothing resumes
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            themedMessage(activity, "Autorizar instalação", "O Android precisa autorizar a instalação de APKs por este aplicativo. Abra as configurações e depois tente novamente.", "ABRIR CONFIGURAÇÕES", () -> {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())); activity.startActivity(settings); });
            return;
        }
        try {
            // The file is shared through a content URI under the package name plus
            // ".fileprovider", which must match a FileProvider declared for the app; the
            // read-permission flag lets the installer open it.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW); intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            message(activity, "Instalação indisponível", "Este dispositivo não tem um instalador de APK disponível.");
        }
    }
    /**
     * The shared dialog for results and prompts; it shows nothing if the activity is closing. The
     * optional callback runs after the dialog is dismissed.
     */
    private static void themedMessage(Activity activity, String title, String body, String action, Runnable done) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(activity, 22), dp(activity, 20), dp(activity, 22), dp(activity, 18));
        content.setBackground(bg(activity, 0xFF100B2F, 0xFF854AED, 18));
        content.addView(label(activity, title, 20f, 0xFFFFFFFF, true));
        TextView message = label(activity, body, 14f, 0xFFE8DFFF, false);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); ip.topMargin = dp(activity, 12); content.addView(message, ip);
        TextView button = action(activity, action, true); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); bp.gravity = Gravity.END; bp.topMargin = dp(activity, 20); content.addView(button, bp);
        AlertDialog dialog = new AlertDialog.Builder(activity).create(); button.setOnClickListener(v -> { dialog.dismiss(); if (done != null) done.run(); });
        dialog.setView(content); dialog.show();
        Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.setLayout(Math.min(dp(activity, 410), activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24)), ViewGroup.LayoutParams.WRAP_CONTENT); }
        button.requestFocus();
    }
    /**
     * Posting to the main handler lets background tasks call this directly; the activity check
     * inside themedMessage then runs at display time.
     */
    private static void message(Activity activity, String title, String body) { UI.post(() -> themedMessage(activity, title, body, "OK", null)); }
}
