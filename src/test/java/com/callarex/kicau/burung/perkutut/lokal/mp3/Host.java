package com.callarex.kicau.burung.perkutut.lokal.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The system's part for the app, as a phone plays it: the services the app binds answer with
 * their binders, the services it starts are started, the main looper runs. Nothing more.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /** The one running instance of each service, by class name. */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    final AudioService audio;
    final AudioCacheService cache;
    ActivityController<? extends Activity> screen;
    private int startId;
    /** An IntentService whose worker runs on by itself, as on a phone, while the test goes on. */
    Class<? extends IntentService> freeWorker;

    /** The intents the screen binds with; the system starts nothing for them. */
    private final List<Intent> binds = new ArrayList<>();

    /** A fresh process: a new AudioService and AudioCacheService, which answer the screen's binds. */
    Host() {
        audio = bindable(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        cache = bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    private <T extends Service> T bindable(Class<T> type, Intent bind) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        running.put(type.getName(), controller);
        binds.add(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
                controller.get().onBind(bind));
        return controller.get();
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the manifest's launcher activity through its lifecycle, as the launcher does. */
    Activity launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screen = Robolectric.buildActivity(type, intent).setup();
        idle();
        return screen.get();
    }

    /** Ends the screen and this process's services; the files and preferences stay. */
    void end() {
        screen.pause().stop().destroy();
        idle();
        for (ServiceController<?> controller : running.values()) {
            controller.destroy();
        }
    }

    /** Runs the main looper and starts what the app asked for, until nothing is left to do. */
    void idle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            // Robolectric lists the screen's binds among the started services; the system starts
            // nothing for a bind.
            if (intent != null && !isBind(intent)) {
                start(intent);
            }
        } while (intent != null);
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<?> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        if (controller.get() instanceof IntentService && controller.get().getClass() != freeWorker) {
            Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(worker).idle();
        }
    }

    /** What the screen shows: its title, its rows (the current one marked) and the controls. */
    String describe() {
        Activity activity = screen.get();
        StringBuilder text = new StringBuilder(String.valueOf(((AppCompatActivity)activity).getSupportActionBar().getTitle()));
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            text.append(row.findViewById(R.id.row_current).getVisibility() == View.VISIBLE ? "\n> " : "\n  ")
                    .append(((TextView)row.findViewById(R.id.row_title)).getText());
        }
        return text.append("\n[").append(text(R.id.track_title)).append("] ").append(text(R.id.time_current)).append(' ')
                .append(text(R.id.time_total)).append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : " play").toString();
    }

    private String text(int id) {
        return ((TextView)screen.get().findViewById(id)).getText().toString();
    }

    /**
     * Android's own managed dialogs, for a test's @Config(shadows): Robolectric's prepare a dialog
     * only when they make it, and remove one without dismissing it.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected void showDialog(int id) {
            Reflector.reflector(Framework.class, activity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(Framework.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            Reflector.reflector(Framework.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(Framework.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct
            void showDialog(int id);

            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
