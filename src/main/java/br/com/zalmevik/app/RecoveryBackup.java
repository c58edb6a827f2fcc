/*
 * Keeps a 64-hex-digit installation token in a private preferences file and asks BackupManager to
 * schedule a backup when it changes, so a restored install can read it back through restoredToken.
 */
package br.com.zalmevik.app;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

final class RecoveryBackup {
    private static final String PREF = "myplayer_recovery_backup";
    private static final String TOKEN = "installation_token";

    private RecoveryBackup() {}

    static void save(Context ctx, String token) {
        if (token == null || !token.matches("[a-fA-F0-9]{64}")) return;
        SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // An unchanged token returns early, so no redundant backup request is raised.
        if (token.equals(prefs.getString(TOKEN, ""))) return;
        if (prefs.edit().putString(TOKEN, token).commit()) new BackupManager(ctx).dataChanged();
    }

    static String restoredToken(Context ctx) {
        String token = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(TOKEN, "");
        // A missing or malformed stored value both come back as an empty string.
        return token != null && token.matches("[a-fA-F0-9]{64}") ? token : "";
    }
}
