package com.media.fms_tech.EagleEye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;

import com.media.fms_tech.EagleEye.LogMessenger.LogFileService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device OS's part under Robolectric, for the start and the tests: it creates each service
 * the app starts and destroys it on stopService, binds LogFileService, keeps the running-services
 * list, follows started activities, registers the storage's StatFs, lets MediaPlayer play and
 * TextToSpeech initialise, and moves the clock with real time while it idles the main looper.
 */
public class DeviceHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final File storage;
    public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public final List<String> toasts = new ArrayList<>();
    /** Actions of the intents for the OS's own screens (the permission request). */
    public final List<String> requests = new ArrayList<>();
    public ActivityController<? extends Activity> current;
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Integer> startIds = new LinkedHashMap<>();
    private TextToSpeech lastTts;
    private int toastCount;

    /** storage: the folder that stands for external storage; portal: e.g. http://127.0.0.1:18080 */
    public DeviceHost(File storage, String portal) {
        this.storage = storage;
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        long block = 4096;
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / block),
                (int) (storage.getFreeSpace() / block), (int) (storage.getUsableSpace() / block));
        if (portal != null)
            FMSAppConfiguration.InitialConfigurationUri = portal
                    + "/InitialConfigurationService/api/InitialConfigurationAPI/GetNVRInitialConfiguration/nvrSerial=";
        ServiceController<LogFileService> log = Robolectric.buildService(LogFileService.class);
        // Robolectric records each bindService as a start too: they all reach this one instance
        services.put(LogFileService.class.getName(), log);
        startIds.put(LogFileService.class.getName(), 0);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, LogFileService.class),
                log.get().onBind(new Intent(app, LogFileService.class)));
        // an earlier test's threads may have logged before this host bound the service: Robolectric
        // hands those binds no binder, so their records are dropped here
        while (true) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                break;
            } catch (NullPointerException unbound) {
            }
        }
        log.create();
        ShadowMediaPlayer.setMediaInfoProvider(DataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        current = controller;
        return controller;
    }

    /** The launcher intent, as the OS sends it. */
    public ActivityController<? extends Activity> launchApp() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(LoginActivity.class, launcher);
    }

    /** Does once the OS's part for what the app asked since the last call. */
    @SuppressWarnings("unchecked")
    public void pump() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                // the OS's own screens, such as the permission request, are not rebuilt
                requests.add(intent.getAction());
                continue;
            }
            ActivityController<? extends Activity> previous = current;
            launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            if (previous != null && previous.get().isFinishing())
                previous.pause().stop().destroy();
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
                services.put(name, controller);
                startIds.put(name, 0);
                updateRunningServices();
                controller.create();
            }
            startIds.put(name, startIds.get(name) + 1);
            controller.withIntent(intent).startCommand(0, startIds.get(name));
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                updateRunningServices();
                controller.destroy();
            }
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != lastTts) {
            lastTts = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        if (ShadowToast.shownToastCount() > toastCount) {
            toastCount = ShadowToast.shownToastCount();
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
    }

    private void updateRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** Runs the device for the given real milliseconds, the clock moving with real time. */
    public void runFor(long millis) throws Exception {
        long end = realMillis() + millis;
        long last = realMillis();
        while (true) {
            pump();
            long now = realMillis();
            ShadowLooper.idleMainLooper(now - last, java.util.concurrent.TimeUnit.MILLISECONDS);
            last = now;
            pump();
            if (now >= end) return;
            Thread.sleep(Math.min(50, end - now));
        }
    }

    /** Runs until the condition holds or the real time runs out; returns whether it holds. */
    public boolean runUntil(long millis, java.util.function.BooleanSupplier condition) throws Exception {
        long end = realMillis() + millis;
        while (realMillis() < end) {
            runFor(50);
            if (condition.getAsBoolean()) return true;
        }
        return condition.getAsBoolean();
    }

    /** Real time: System's clock is Robolectric's own in the app's and the tests' code. */
    static long realMillis() {
        return java.time.Clock.systemUTC().millis();
    }

    public String lastSpokenText() {
        return lastTts == null ? null : shadowOf(lastTts).getLastSpokenText();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
