package com.caltavex.app.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The task value selects the step. Task 3 schedules task 4 on the main thread, and task 4 runs
 * task 5 (the default branch) on a background thread.
 */
public final class StartupTask implements Runnable {
    public final int task;
    public final Context context;

    public StartupTask(Context context, int task) {
        this.task = task;
        this.context = context;
    }

    @Override
    public final void run() {
        // Any value other than 0 through 4 runs the default branch.
        switch (this.task) {
            case 0:
                PushInitializer.refreshTokens(this.context);
                return;
            case 1:
                PushInitializer.initAfterPrivacy(this.context);
                return;
            case 2: {
                // On API 33+ hand the stored app locales to the framework once, then enable the metadata service
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ComponentName componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // Any state other than enabled, including the default state, runs the
                    // hand-over. Enabling the component at the end makes later runs skip it.
                    if (context.getPackageManager().getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        // Handing AppCompat's stored locales to an empty framework list needs a
                        // helper private to the library, so it is left out.
                        // DONT_KILL_APP keeps enabling the component from stopping the running
                        // process.
                        context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }
                return;
            }
            case 3: {
                Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // The delay is 5000 to 5999 ms. For example, 437 gives 5437 ms.
                int delay = new Random().nextInt(1000);
                handler.postDelayed(new StartupTask(this.context, 4), delay + 5000);
                return;
            }
            case 4:
                // With zero core threads and a keep-alive of 0, the single worker thread exits
                // once the task finishes.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>())
                        .execute(new StartupTask(this.context, 5));
                return;
            default: {
                ProfileInstaller.writeProfile(this.context);
                return;
            }
        }
    }

    /**
     * Always starts at task 3, the delayed chain. The initializer is not kept.
     */
    public StartupTask(ProfileInstallerInitializer initializer, Context context) {
        this.task = 3;
        this.context = context;
    }
}
