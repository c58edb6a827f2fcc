package br.com.zalmevik.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The launcher screen, built in code: it starts the update check and holds a control for each job. */
public final class MainActivity extends Activity {
    private LinearLayout screen;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen = new LinearLayout(this); screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(AppUpdater.dp(this, 16), AppUpdater.dp(this, 14), AppUpdater.dp(this, 16), AppUpdater.dp(this, 14));
        screen.setBackgroundColor(0xFF100B2F);
        screen.addView(AppUpdater.label(this, "MyPlayer", 20f, 0xFFFFFFFF, true));
        add(AppUpdater.action(this, "VERIFICAR ATUALIZAÇÕES", true)).setOnClickListener(v -> AppUpdater.check(this));
        ScrollView scroll = new ScrollView(this); scroll.addView(screen); setContentView(scroll);
        AppUpdater.checkOnStartup(this);
    }

    private <V extends View> V add(V view) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = AppUpdater.dp(this, 10);
        screen.addView(view, lp); return view;
    }
}
