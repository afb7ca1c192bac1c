package com.pritafen.arabicmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays the system's part for the app under Robolectric, and nothing more: it delivers the
 * intents the app starts services with to the real services (one running instance per class),
 * hands the real services' binders to bindService, and runs the main looper.
 */
final class Host {

    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    // Robolectric records every bindService as a start too; the intents the app only binds with are not delivered.
    private static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();

    private Host() {
    }

    /** The media store, as far as RingtoneManager needs it (rows and their MIME type). */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the stand-in stations and ends the services of an earlier test, so that their
     * receivers (LocalBroadcastManager is one per JVM) do not act on this test's broadcasts.
     */
    static void boot() {
        StationServer.start();
        for (ServiceController<? extends Service> c : running.values()) c.destroy();
        running.clear();
        shadowOf(app()).clearStartedServices();     // what they started on their way out is not delivered
    }

    /** The running instance of a service, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    static <S extends Service> S service(Class<S> cls) {
        ServiceController<? extends Service> c = running.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls).create();
            running.put(cls, c);
        }
        return (S) c.get();
    }

    /** Destroys the running instance, as the system does once the last client has unbound. */
    static void destroy(Class<? extends Service> cls) {
        ServiceController<? extends Service> c = running.remove(cls);
        if (c != null) c.destroy();
    }

    /**
     * Makes the app's bindService calls connect to the real services' binders: AudioService is
     * bound with its START or PLAY intent, AudioCacheService with a plain one.
     */
    static void bindable() {
        String p = "com.pritafen.arabicmusic.audio.action.";
        Intent start = new Intent(p + "START", null, app(), AudioService.class);
        Intent cache = new Intent(app(), AudioCacheService.class);
        bindable(start, new Intent(p + "PLAY", null, app(), AudioService.class), cache);
        bindOnly.add(new Intent.FilterComparison(start));
        bindOnly.add(new Intent.FilterComparison(cache));
    }

    @SuppressWarnings("unchecked")
    static void bindable(Intent... intents) {
        for (Intent intent : intents) {
            try {
                Service s = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), s.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Delivers every started-service intent to its service. */
    @SuppressWarnings("unchecked")
    static void deliver() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (bindOnly.contains(new Intent.FilterComparison(intent))) continue;
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(cls);
                ServiceController<? extends Service> c = running.get(cls);
                c.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers services and runs the main looper until the condition holds (worker threads run meanwhile). */
    static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                deliver();
                idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Names a file-descriptor data source by its first bytes, so that tests can tell assets apart. */
    static void nameDescriptorsByContent() {
        DataSource.setFileDescriptorTransform((fd, offset) -> head(new FileInputStream(fd), offset));
    }

    /** The data source Robolectric's player and retriever see for an asset of Audio451655. */
    static DataSource asset(String name) {
        try {
            return DataSource.toDataSource(head(app().getAssets().open("Audio451655/playlist_1/" + name), 0));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String head(InputStream in, long offset) {
        try {
            byte[] bytes = new byte[64];
            int n = in instanceof FileInputStream
                    ? ((FileInputStream) in).getChannel().read(ByteBuffer.wrap(bytes), offset)
                    : in.read(bytes);
            return "fd:" + Arrays.toString(Arrays.copyOf(bytes, n));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A track's context-menu entry as the screens add it: the group, and the track index as id. */
    static MenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** Collects the local broadcasts of the given actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> out = new ArrayList<>();
        for (Intent i : intents) out.add(i.getAction());
        return out;
    }
}
