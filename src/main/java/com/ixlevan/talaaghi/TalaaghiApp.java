/*
 * Application startup that launches two background worker threads around a settings store read,
 * then builds and immediately destroys a WebView.
 */
package com.ixlevan.talaaghi;

import background.Worker;

import settings.Settings;

import store.SettingsStore;

import android.app.Application;
import android.webkit.WebView;

public final class TalaaghiApp extends Application {
    public static final int FLAG = 0;

    @Override
    public final void onCreate() {
        super.onCreate();
        new Thread(new Worker(1)).start();
        // Reading the field forces the store's static initialization to run here
        Settings settings = SettingsStore.instance;
        // This second worker starts only after the store's static initialization above has
        // finished on this thread.
        new Thread(new Worker(3)).start();
        // Any exception from building the WebView is swallowed, so onCreate still completes.
        try {
            new WebView(this).destroy();
        } catch (Exception ignored) {
        }
    }
}
