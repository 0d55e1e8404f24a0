package com.caltavex.app.push;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import c0.e_2;
import c0.h;

import g.e0_2;
import g.n_2;
import g.o_2;
import g.r_2;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import p.g_2;

import r0.c_2;

import v.d_2;

/**
 * The task value selects the step. Task 3 schedules task 4 on the main thread, and task 4 runs
 * task 5 (the default branch) on a background thread.
 */
public final class StartupTask implements Runnable {
    public final int task;
    public final Context context;

    public StartupTask(Context context, int i) {
        this.task = i;
        this.context = context;
    }

    @Override
    public final void run() {
        // Any value other than 0 through 4 runs the default branch.
        switch (this.task) {
            case 0:
                PushInitializer.registerDeviceForRefresh(this.context);
                return;
            case 1:
                PushInitializer.registerDeviceAfterPrivacy(this.context);
                return;
            case 2: {
                // On API 33+ hand the stored app locales to the framework once, then enable the metadata service
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 33) {
                    Context context = this.context;
                    ComponentName componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // Any state other than 1 (enabled), including the default state, runs the
                    // hand-over. Enabling the component at the end makes later runs skip it.
                    if (context.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                        e_2 locales;
                        found: {
                            if (sdk >= 33) {
                                g_2 delegates = r_2.g_4;
                                p.b_2 iterator = new p.b_2(delegates);
                                while (true) {
                                    Object systemService;
                                    if (iterator.hasNext()) {
                                        // Cleared weak references and delegates without a context
                                        // are skipped. The first delegate that has a locale
                                        // service supplies the list.
                                        r_2 delegate = (r_2) ((WeakReference) iterator.next()).get();
                                        if (delegate == null) {
                                            continue;
                                        }
                                        Context delegateContext = ((e0_2) delegate).k;
                                        if (delegateContext == null) {
                                            continue;
                                        }
                                        systemService = delegateContext.getSystemService("locale");
                                    } else {
                                        systemService = null;
                                    }
                                    if (systemService != null) {
                                        LocaleList localeList = o_2.a(systemService);
                                        locales = new e_2(new h(localeList));
                                        break found;
                                    }
                                    break;
                                }
                                // When no delegate is usable, the list is empty.
                                locales = e_2.b;
                            } else {
                                locales = r_2.c;
                                if (locales == null) {
                                    locales = e_2.b;
                                }
                            }
                        }
                        // Only an empty framework list is overwritten, so locales already set at
                        // the system level are kept.
                        if (locales.a.isEmpty()) {
                            String string = d_2.f(context);
                            Object systemService = context.getSystemService("locale");
                            if (systemService != null) {
                                o_2.b(systemService, n_2.a(string));
                            }
                        }
                        // The flag 1 is DONT_KILL_APP, so enabling the component doesn't stop the
                        // running process.
                        context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                // Set on every path, including below API 33 and when the hand-over was already
                // done.
                r_2.f_3 = true;
                return;
            }
            case 3: {
                Handler handler = Build.VERSION.SDK_INT >= 28 ? r0.h.a(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // Math.max(1000, 1) is 1000, so the delay is 5000 to 5999 ms. For example, 437
                // gives 5437 ms.
                int delay = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new StartupTask(this.context, 4), delay + 5000);
                return;
            }
            case 4:
                // With zero core threads and a keep-alive of 0, the single worker thread exits
                // once the task finishes.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())
                        .execute(new StartupTask(this.context, 5));
                return;
            default: {
                c_2 callback = new c_2();
                androidx.emoji2.text.d_2 executor = r0.e_2.a;
                r0.e_2.s(this.context, callback, executor, false);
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
