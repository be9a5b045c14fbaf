/*
 * Host-side terminal launcher (test class path; not part of the app). It brings the app up under
 * Robolectric from its manifest (the Application with its ScannerService bind, then the launcher
 * activity) and lets a user drive it: one command a line on standard input, the visible screen
 * printed as text after each; it ends at the end of input. Started with the README's start command.
 */
package com.velravan.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.gson.Gson;
import com.velravan.R;
import com.velravan.hub.HubServer;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEHolder;
import com.velravan.model.BLEList;
import com.velravan.platform.ShadowTokenServer;
import com.velravan.services.listeners.ScannerListener;
import com.velravan.sim.SimBootloader;
import com.velravan.sim.SimSwitch;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The launcher runs `Session` as a JUnit test so that `RobolectricTestRunner` builds the Android
 * environment, including the application, resources, shadows and paused main looper, before
 * `session()` reads any commands.
 */
public class Launcher {

    /** Start options: main's arguments, e.g. {@code --switches 2}; see Session.applyOptions. */
    public static void main(String[] args) {
        // The session runs in Robolectric's own class loader: the options travel as a property.
        System.setProperty("velravan.launcher.options", String.join("\n", args));
        // `JUnitCore` runs the one `@Test` method, `session()`, so the whole interactive loop
        // happens inside that call. It returns only when standard input ends or the activity stack
        // empties.
        Result result = new JUnitCore().run(Session.class);
        // Exceptions thrown by a command are caught inside the loop. Only one that escapes
        // `session()`, for example from `applyOptions` or the first launch, shows up here as a
        // failure.
        for (Failure f : result.getFailures())
            System.err.println(f.getTrace());
        // The exit status is 0 when the session test passed and 1 when anything escaped it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session; named so that surefire does not take it for a test. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Session {

        /**
         * A command gets the session and the rest of its line after the first word, or "" when
         * there is none. If it throws `IllegalArgumentException`, only the message is printed, in
         * parentheses. Any other `Throwable` prints "failed" and a stack trace. The loop goes on
         * in both cases.
         */
        public interface Command {
            void run(Session s, String args) throws Exception;
        }

        /** Every command, by its first word. */
        static final Map<String, Command> COMMANDS = new LinkedHashMap<>();
        static {
            // Does nothing itself. The loop still runs the looper and prints the screen after
            // every command, so this just shows the screen again.
            COMMANDS.put("screen", (s, a) -> { });
            COMMANDS.put("tap", (s, a) -> s.tap(a));
            COMMANDS.put("type", (s, a) -> s.type(a));
            COMMANDS.put("enter", (s, a) -> s.enter(a));
            COMMANDS.put("back", (s, a) -> s.back());
            // A word that is not a number throws `NumberFormatException`. That is an
            // `IllegalArgumentException`, so only its message is printed.
            COMMANDS.put("wait", (s, a) -> s.run(Long.parseLong(a)));
            COMMANDS.put("png", (s, a) -> s.png(a));
            COMMANDS.put("open", (s, a) -> s.open(a));
            COMMANDS.put("press", (s, a) -> SimSwitch.numbered(a).press());
            COMMANDS.put("away", (s, a) -> SimSwitch.numbered(a).setNear(false));
            COMMANDS.put("near", (s, a) -> SimSwitch.numbered(a).setNear(true));
            // With no version word, `w[1]` throws `ArrayIndexOutOfBoundsException`, which is
            // reported as "failed".
            COMMANDS.put("firmware", (s, a) -> { // "firmware N VERSION": switch N runs that firmware (INFO reports it)
                String[] w = a.trim().split("\\s+");
                SimSwitch.numbered(w[0]).version = w[1];
            });
            COMMANDS.put("switches", (s, a) -> {
                // Numbers are printed from 1 in the order of `SimSwitch.ALL`. For example, the
                // first element is listed as "1: ...".
                for (int i = 0; i < SimSwitch.ALL.size(); i++)
                    s.out.println((i + 1) + ": " + SimSwitch.ALL.get(i).describe());
            });
            // Takes latitude then longitude, as decimal degrees separated by spaces.
            COMMANDS.put("location", (s, a) -> { // "location LAT LON": the phone's GPS reports it there
                String[] w = a.trim().split("\\s+");
                Location loc = new Location(LocationManager.GPS_PROVIDER);
                loc.setLatitude(Double.parseDouble(w[0]));
                loc.setLongitude(Double.parseDouble(w[1]));
                // The location is stamped with the current wall time and the current
                // elapsed-realtime clock, so it reads as a fresh reading.
                loc.setTime(System.currentTimeMillis());
                loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                // The shadow of the app's `LocationManager` hands the location on as the GPS
                // provider's reading.
                shadowOf((LocationManager) s.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
            });
            COMMANDS.put("say", (s, a) -> s.say(a));
            COMMANDS.put("push", (s, a) -> s.push(a));
            COMMANDS.put("hub", (s, a) -> s.hub());
            COMMANDS.put("token", (s, a) -> ShadowTokenServer.refresh(s.app));
            COMMANDS.put("network", (s, a) -> s.network(a));
            // Any word other than exactly "on" or "off" is rejected before the adapter is touched,
            // and the usage text is printed.
            COMMANDS.put("bluetooth", (s, a) -> { // "bluetooth on|off": the phone's Bluetooth
                if (!a.equals("on") && !a.equals("off"))
                    throw new IllegalArgumentException("bluetooth on|off");
                if (a.equals("on"))
                    BluetoothAdapter.getDefaultAdapter().enable();
                else
                    BluetoothAdapter.getDefaultAdapter().disable();
            });
            COMMANDS.put("restart", (s, a) -> s.restart());
            // row X N: taps the Nth row of list or layout X, for rows that show no text (the wizard's icons)
            COMMANDS.put("row", (s, a) -> ((ViewGroup) s.find(a.split("\\s+")[0])).getChildAt(Integer.parseInt(a.split("\\s+")[1]) - 1).performClick());
            // `checkable` returns the named view itself if it is `Checkable`, else the first
            // `Checkable` found depth-first beneath it. If there is none it returns null, and the
            // tap fails.
            COMMANDS.put("toggle", (s, a) -> checkable(s.find(a.trim())).performClick()); // the switch shown in row X
        }

        /** Start options by name without "--"; a bare flag has the value "true". */
        static final Map<String, String> OPTIONS = new HashMap<>();

        /** Applies the start options (e.g. --switches N) before the launcher activity starts. */
        void applyOptions() throws Exception {
            // The option's value is the number of switches to place.
            if (OPTIONS.containsKey("switches")) // N stand-in switches near the phone; what the scanner finds is printed
                // Once the main screen is up: Bluetooth turning on in the background would start the scanner's 30 s waits.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    SimSwitch.install();
                    for (int i = 1; i <= Integer.parseInt(OPTIONS.get("switches")); i++)
                        SimSwitch.place(String.format("C0:FF:EE:00:00:%02X", i));
                    final Set<String> found = new HashSet<>();
                    com.velravan.Application.getScannerService().addListener(new ScannerListener() {
                        public void onNewDeviceFound(BLEHolder holder) {
                            // `Set.add` returns false for an address already seen, so each address
                            // is printed once however often the scanner reports it.
                            if (found.add(holder.address))
                                out.println("(scanner found " + holder.address + ")");
                        }
                        public void onDevicesOutOfRange(BLEList devices) { }
                        public void onDeviceUpdated(BLEDevice device) { }
                        public void onDFUDevice(BluetoothDevice device) { }
                        public void onScanStarted() { }
                    });
                }, 1);
            // Runs on every start, whatever the options.
            installRecognizer(app);
            if (OPTIONS.containsKey("hub")) {
                // The stand-in hub where the app's hub_address setting points, and the Google Home app.
                hub = new HubServer(Uri.parse(app.getString(R.string.hub_address)).getPort());
                // Registers an installed package under this name, so the app's package lookups
                // find it as present.
                PackageInfo home = new PackageInfo();
                home.packageName = "com.google.android.apps.chromecast.app";
                shadowOf(app.getPackageManager()).installPackage(home);
            }
        }

        /** A started activity, and the caller that waits for its result (request >= 0). */
        static class Entry {
            /**
             * The controller that drives this activity's lifecycle. `activity()` returns the
             * activity it built.
             */
            ActivityController<? extends Activity> ctrl;
            Intent intent;
            /**
             * Either -1 for a start that waits for no result, or the request code passed back to
             * `caller` when this activity finishes.
             */
            int request;
            Activity caller;
            /**
             * `resumed` starts true because `setup()` takes the new activity through to resumed.
             * These flags keep each lifecycle step from being called twice.
             */
            boolean resumed = true, stopped;
            Activity activity() { return ctrl.get(); }
        }

        /**
         * Slice length in ms. For example, `run(SLICE * 4)` is 100 ms: four sleeps of 25 ms, each
         * followed by a looper advance of 25 ms.
         */
        static final long SLICE = 25;
        final PrintStream out = System.out;
        final Application app = RuntimeEnvironment.getApplication();
        /**
         * Index 0 is the bottom activity. The last entry is the top one, which is shown and takes
         * commands.
         */
        final List<Entry> stack = new ArrayList<>();
        /**
         * Services this launcher built itself, by component, reused across starts until they stop
         * themselves.
         */
        final Map<ComponentName, Service> services = new HashMap<>();
        /**
         * The start id given to each component's most recent `onStartCommand`, compared with its
         * `stopSelf` id.
         */
        final Map<ComponentName, Integer> lastStart = new HashMap<>();
        /**
         * One counter shared by all services. The first start gets 1.
         */
        int startId;

        @Test
        public void session() throws Exception {
            // `main` joined the arguments with newlines. An empty property gives `[""]`, which has
            // no "--" and is skipped.
            String[] args = System.getProperty("velravan.launcher.options", "").split("\n");
            for (int i = 0; i < args.length; i++) {
                if (!args[i].startsWith("--"))
                    continue;
                // An option is a bare flag when it is last or the next word is another option. For
                // example, "--switches 2 --hub" gives `switches=2` and `hub=true`; `++i` skips the
                // value.
                boolean flag = i + 1 == args.length || args[i + 1].startsWith("--");
                OPTIONS.put(args[i].substring(2), flag ? "true" : args[++i]);
            }
            applyOptions();
            // Request -1: the launcher activity has no caller waiting for its result.
            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
            run(SLICE * 4);
            out.println("(started " + top().activity().getClass().getSimpleName() + "; options " + OPTIONS + "; commands " + COMMANDS.keySet() + ")");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // The loop stops at end of input, or once the last activity has finished, for example
            // after back on the main screen.
            for (String line; (line = in.readLine()) != null && !stack.isEmpty(); ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                // At most two parts: the command word and the untouched rest of the line, spaces
                // included.
                String[] word = line.split("\\s+", 2);
                Command c = COMMANDS.get(word[0]);
                // The line is echoed before it runs, so the output reads as a transcript of
                // commands and screens.
                out.println("> " + line);
                try {
                    if (c == null)
                        out.println("(unknown command; commands " + COMMANDS.keySet() + ")");
                    else
                        c.run(this, word.length > 1 ? word[1] : "");
                    // Kept inside the `try`, so an exception thrown on the main looper while the
                    // command's effects run is reported like the command's own.
                    run(SLICE * 4);
                } catch (IllegalArgumentException e) {
                    out.println("(" + e.getMessage() + ")");
                } catch (Throwable t) {
                    out.println("(failed: " + t + ")");
                    t.printStackTrace();
                }
                // `print` needs a top activity. Once the stack is empty there is no screen to
                // show.
                if (!stack.isEmpty())
                    print();
                out.flush();
            }
            if (stack.isEmpty())
                out.println("(the app has closed)");
        }

        /** Runs the main looper for ms of real time, in slices, as the app's worker threads sleep in real time. */
        void run(long ms) throws Exception {
            // `idle()` first runs everything already due without sleeping. For example, "wait 0"
            // still runs pending messages and pending starts.
            shadowOf(Looper.getMainLooper()).idle();
            activities();
            // `Thread.sleep` lets the app's worker threads get real time. `idleFor` then moves the
            // looper clock by the same slice, so posted delays keep pace with real time.
            for (long done = 0; done < ms; done += SLICE) {
                Thread.sleep(SLICE);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SLICE));
                // Called after each slice, so an activity or service started during the slice is
                // launched before the next slice.
                activities();
            }
        }

        /**
         * Null when no activity is left. `launch` then treats the new activity as having no
         * caller.
         */
        Entry top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }

        // ---- what the system does: started services and activities (the permission dialog too), finishing activities

        void activities() throws Exception {
            // All pending service starts are handled before any activity is launched.
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
                startService(s);
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult i; (i = shadowOf(app).getNextStartedActivityForResult()) != null; )
                started.add(0, i); // newest first
            // Empties the shadow's record of started activities once they have been taken, so no
            // start is seen again by a later call.
            shadowOf(app).clearNextStartedActivities();
            for (ShadowActivity.IntentForResult i : started)
                launch(i.intent, i.requestCode);
            // Walks from the top down, so removing entry i does not shift any index not yet
            // visited.
            for (int i = stack.size() - 1; i >= 0; i--)
                if (stack.get(i).activity().isFinishing())
                    finish(i);
        }

        void startService(Intent intent) throws Exception {
            ResolveInfo r = app.getPackageManager().resolveService(intent, 0);
            // An intent that resolves to no service is reported and dropped. No instance is built.
            if (r == null) {
                out.println("(no such service: " + intent + ")");
                return;
            }
            ComponentName cn = new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
            Service s = services.get(cn);
            // The service is replaced only if it called `stopSelf` with the id of its latest
            // start. For example, started with 3 and stopped with `stopSelf(3)`, it is destroyed
            // and rebuilt. If it is started again with 4 before that, the ids differ and it is
            // kept.
            if (s != null && shadowOf(s).isStoppedBySelf() && shadowOf(s).getStopSelfId() == lastStart.get(cn)) {
                s.onDestroy(); // it stopped itself after its last start: the next start makes a new one, as on Android
                s = null;
            }
            if (s == null) {
                // The one that Robolectric made for the app's bindService (robolectric.bindRealServices).
                Map<ComponentName, Object> bound = ReflectionHelpers.getField(ReflectionHelpers.getField(
                        Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
                s = bound.containsKey(cn) ? ReflectionHelpers.getField(bound.get(cn), "service") : null;
            }
            if (s == null) {
                // `create()` calls `onCreate`. The instance is kept so later starts reach the same
                // object.
                s = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent).create().get();
                services.put(cn, s);
            }
            intent = SimBootloader.withPackageUnpacked(intent); // a DfuService intent: see SimBootloader
            // Pre-increment, so start ids begin at 1 and rise across all services. Flags are 0.
            s.onStartCommand(intent, 0, ++startId);
            lastStart.put(cn, startId);
        }

        void launch(Intent intent, int request) throws Exception {
            // Taken before anything is pushed: the activity that made the request, or null for the
            // first launch.
            Entry caller = top();
            // Only a request made for a result is held, and nothing is pushed. A second request
            // replaces the first one still waiting.
            if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(intent.getAction()) && request >= 0) {
                listener = caller.activity();
                listening = intent;
                out.println("(the speech recognizer listens: say TEXT)");
                return;
            }
            // Assumes a caller exists: `caller.activity()` is used to deliver the result.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // The system's permission dialog: the user allows what is asked.
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] granted = new int[names.length];
                // Every requested permission is answered `PERMISSION_GRANTED`. For example, two
                // names give `{GRANTED, GRANTED}`.
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                shadowOf(app).grantPermissions(names);
                out.println("(permissions allowed: " + String.join(", ", names) + ")");
                shadowOf(caller.activity()).receiveResult(intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted));
                return;
            }
            ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
            // Activities outside the app's package, or unresolved ones, are not built. A caller
            // waiting for a result gets `RESULT_CANCELED` with no data.
            if (r == null || !r.activityInfo.packageName.equals(app.getPackageName())) {
                out.println("(started outside the app, not shown: " + intent + ")");
                if (request >= 0 && caller != null)
                    shadowOf(caller.activity()).receiveResult(intent, Activity.RESULT_CANCELED, null);
                return;
            }
            // Order as on Android: the caller pauses, then the new activity is created through to
            // resumed by `setup()`, and only then is the caller stopped.
            if (caller != null && caller.resumed) {
                caller.ctrl.pause();
                caller.resumed = false;
            }
            Entry e = new Entry();
            e.intent = intent;
            e.request = request;
            e.caller = caller == null ? null : caller.activity();
            e.ctrl = Robolectric.buildActivity(Class.forName(r.activityInfo.name).asSubclass(Activity.class), intent);
            // The entry is pushed before `setup()`, so `top()` is already the new activity during
            // its own setup.
            stack.add(e);
            e.ctrl.setup();
            if (caller != null && !caller.stopped) {
                caller.ctrl.stop();
                caller.stopped = true;
            }
        }

        /**
         * Pauses the finishing activity and, if it was the top, restarts the one beneath. Next the
         * result goes to the waiting caller, then the one beneath resumes. The finished activity
         * is stopped and destroyed last, so `onActivityResult` arrives before `onResume`.
         */
        void finish(int i) {
            Entry e = stack.remove(i);
            if (e.resumed)
                e.ctrl.pause();
            // After removal, i equals the size only if the removed entry was the top. A finishing
            // activity lower down leaves the top as it is.
            Entry under = i == stack.size() ? top() : null;
            if (under != null && under.stopped)
                under.ctrl.restart();
            // Sent only for a start that asked for a result, to a caller that still exists. Code
            // and data come from what the finishing activity set with `setResult`.
            if (e.request >= 0 && e.caller != null && !e.caller.isDestroyed())
                shadowOf(e.caller).receiveResult(e.intent, shadowOf(e.activity()).getResultCode(), shadowOf(e.activity()).getResultIntent());
            if (under != null && !under.resumed) {
                under.ctrl.resume();
                under.resumed = true;
                // Resuming clears `stopped`, so the next `launch` over it stops it again.
                under.stopped = false;
            }
            if (!e.stopped)
                e.ctrl.stop();
            e.ctrl.destroy();
        }

        // ---- the screen

        /** The top activity's window, then the windows shown over it (dialogs), bottom to top. */
        List<View> windows() {
            // Every stacked activity's decor view is collected so none is mistaken for a dialog.
            // Only the top one's decor is shown, as the first window.
            Activity top = top().activity();
            List<View> decors = new ArrayList<>();
            for (Entry e : stack)
                decors.add(e.activity().getWindow().getDecorView());
            List<View> res = new ArrayList<>();
            res.add(top.getWindow().getDecorView());
            for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
                Activity owner = owner(v.getContext());
                // Other windows are listed only if shown and owned by the top activity or by no
                // activity. Windows of activities lower in the stack are left out.
                if (!decors.contains(v) && v.isShown() && (owner == null || owner == top))
                    res.add(v);
            }
            return res;
        }

        /**
         * Unwraps `ContextWrapper` layers, such as a dialog's themed wrapper, until an `Activity`
         * or a plain base context is reached. It returns null for the latter.
         */
        static Activity owner(Context c) {
            while (c instanceof ContextWrapper && !(c instanceof Activity))
                c = ((ContextWrapper) c).getBaseContext();
            return c instanceof Activity ? (Activity) c : null;
        }

        void print() {
            List<View> windows = windows();
            out.println("[" + top().activity().getClass().getSimpleName() + "]");
            for (int i = 0; i < windows.size(); i++) {
                // Windows after the first are labelled as dialogs. The label holds the dialog
                // class when `dialogName` finds one.
                if (i > 0)
                    out.println("[dialog" + dialogName(windows.get(i)) + "]");
                print(windows.get(i), 1);
            }
        }

        /**
         * Matches shown dialogs by their existing decor view. `peekDecorView` does not create one.
         * It returns "" when no shown dialog owns the window, giving just "[dialog]".
         */
        static String dialogName(View window) {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.getWindow() != null && d.getWindow().peekDecorView() == window)
                    return " " + d.getClass().getSimpleName();
            return "";
        }

        /**
         * A view that is not `VISIBLE` is skipped together with its whole subtree.
         */
        void print(View v, int depth) {
            if (v.getVisibility() != View.VISIBLE)
                return;
            String line = describe(v);
            // `depth` goes up only when a line is printed. Children of a container that `describe`
            // omits are printed at that container's own level.
            if (line != null)
                out.println("  ".repeat(depth++) + line);
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    print(((ViewGroup) v).getChildAt(i), depth);
        }

        /** id name, class, text, checked state; null for a view that has none of them and takes no tap. */
        String describe(View v) {
            String id = idName(v);
            CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
            boolean appId = id != null && !id.startsWith("android:");
            // A view is listed only if it has an app id, non-empty text, a checked state or a
            // click listener. Bare layouts and framework-only views are left out.
            if (!appId && (text == null || text.length() == 0) && !(v instanceof Checkable) && !v.hasOnClickListeners())
                return null;
            String cls = v.getClass().getName();
            // For example, a checked `CheckBox` with id "remember" and text "Remember" prints
            // `remember CheckBox "Remember" [x]`. Newlines in text become `\n`, so each view stays
            // on one line.
            StringBuilder b = new StringBuilder(id == null ? "" : id + " ").append(cls.substring(cls.lastIndexOf('.') + 1));
            if (text != null && text.length() > 0)
                b.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            else if (v instanceof EditText && ((EditText) v).getHint() != null)
                b.append(" hint \"").append(((EditText) v).getHint()).append('"');
            if (v instanceof Checkable)
                b.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
            if (!v.isEnabled())
                b.append(" (disabled)");
            return b.toString();
        }

        static String idName(View v) {
            // `NO_ID` is -1, and ids of 0 or below name no resource.
            if (v.getId() == View.NO_ID || v.getId() <= 0)
                return null;
            try {
                // Ids made at runtime have no resource entry. The lookup throws, and the view
                // counts as having no id.
                String pkg = v.getResources().getResourcePackageName(v.getId());
                String name = v.getResources().getResourceEntryName(v.getId());
                // Framework ids get the "android:" prefix so they cannot be taken for app ids.
                // `find` accepts a name with or without it.
                return "android".equals(pkg) ? "android:" + name : name;
            } catch (Exception e) {
                return null;
            }
        }

        // ---- the hub link: the stand-in hub (--hub), a push-token refresh, the network, a new start of the app

        HubServer hub;

        void hub() {
            // Usage error rather than failure: the hub exists only when the session started with
            // `--hub`.
            if (hub == null)
                throw new IllegalArgumentException("no hub: start with --hub");
            out.println("(the hub holds " + (hub.tokens().isEmpty() ? "nothing" : "hub id -> push token " + hub.tokens())
                    + "; the phone's push token is " + FirebaseInstanceId.getInstance().getToken() + ")");
        }

        void network(String a) {
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            // Checked after the service lookup but before any change. Any other word leaves the
            // network as it was.
            if (!a.equals("on") && !a.equals("off"))
                throw new IllegalArgumentException("network on|off");
            // "off" leaves no active network at all. "on" makes the active network a connected
            // Wi-Fi one.
            shadowOf(cm).setActiveNetworkInfo(a.equals("off") ? null : ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }

        /** Closes every screen and starts the app's main screen again, as the user reopening the app. */
        void restart() throws Exception {
            // Tears down from the top without delivering results and without restarting or
            // resuming anything below, unlike `finish`. Services and their state are kept.
            while (!stack.isEmpty()) {
                Entry e = stack.remove(stack.size() - 1);
                if (e.resumed)
                    e.ctrl.pause();
                if (!e.stopped)
                    e.ctrl.stop();
                e.ctrl.destroy();
            }
            // The stack is empty here, so the new main screen has no caller.
            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        }

        // ---- the user's commands

        /** A shown view of the top window by id name, else by its text (or, for an empty field, its hint). */
        View find(String x) {
            List<View> windows = windows();
            // Only the topmost window is searched: a dialog if one is shown, else the activity.
            // The whole tree is searched by id before any text match is tried, so an id match
            // anywhere wins.
            View root = windows.get(windows.size() - 1), v = find(root, x, true);
            if (v == null)
                v = find(root, x, false);
            if (v == null)
                throw new IllegalArgumentException("nothing named or showing \"" + x + "\"");
            return v;
        }

        static View checkable(View v) {
            if (v instanceof Checkable)
                return v;
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                View c = checkable(((ViewGroup) v).getChildAt(i));
                if (c != null)
                    return c;
            }
            return null;
        }

        /**
         * Depth-first, returning the first match, and skipping hidden subtrees as `print` does.
         */
        static View find(View v, String x, boolean byId) {
            if (v.getVisibility() != View.VISIBLE)
                return null;
            String id = idName(v);
            // An id matches "name" or "android:name". Text matches ignore case and surrounding
            // spaces. The hint counts only while the field is empty.
            if (byId ? x.equals(id) || ("android:" + x).equals(id)
                     : v instanceof TextView && (x.equalsIgnoreCase(((TextView) v).getText().toString().trim())
                        || ((TextView) v).length() == 0 && ((TextView) v).getHint() != null && x.equalsIgnoreCase(((TextView) v).getHint().toString())))
                return v;
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View f = find(((ViewGroup) v).getChildAt(i), x, byId);
                    if (f != null)
                        return f;
                }
            return null;
        }

        /** Clicks the view or the nearest enclosing one that takes the tap; a list row is an item click. */
        void tap(String x) {
            // Climbs from the found view towards the root until a view takes the tap. For example,
            // tapping a label inside a clickable row clicks the row.
            for (View v = find(x); ; v = (View) v.getParent()) {
                ViewParent p = v.getParent();
                // This is checked before the list case, so a clickable row gets `performClick`
                // rather than an item click.
                if (v.isClickable() || v.hasOnClickListeners()) {
                    if (!v.isEnabled())
                        out.println("(" + x + " is disabled)");
                    else
                        v.performClick();
                    return;
                }
                // A non-clickable row directly inside a list becomes `performItemClick` with its
                // adapter position and item id.
                if (p instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) p;
                    int pos = list.getPositionForView(v);
                    list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                    return;
                }
                // The root's parent is not a `View`, so the climb always ends here if nothing took
                // the tap.
                if (!(p instanceof View)) {
                    out.println("(nothing takes a tap on " + x + ")");
                    return;
                }
            }
        }

        EditText field(String x) {
            View v = find(x);
            if (!(v instanceof EditText))
                throw new IllegalArgumentException(x + " is no text field");
            return (EditText) v;
        }

        void type(String a) {
            // The first word names the field and the rest is the text, spaces and all. With no
            // text the field is cleared.
            String[] w = a.split("\\s+", 2);
            EditText e = field(w[0]);
            // Focus is requested first so focus listeners run as they would for a user.
            e.requestFocus();
            e.setText(w.length > 1 ? w[1] : "");
            // Puts the cursor after the last character, where typing leaves it.
            e.setSelection(e.length());
        }

        void enter(String x) {
            EditText e = field(x);
            // Uses the field's own IME action, with `IME_ACTION_DONE` when none is set. For
            // example, a field with `actionSearch` gets `IME_ACTION_SEARCH`.
            int action = e.getImeOptions() & EditorInfo.IME_MASK_ACTION;
            e.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        }

        /** The back key, to the top window: a dialog, else the activity. */
        void back() {
            List<View> windows = windows();
            // The topmost window gets the key: a dialog closes before the activity under it sees
            // anything.
            View w = windows.get(windows.size() - 1);
            long t = SystemClock.uptimeMillis();
            // Both a down and an up event are sent, since back is acted on at key up after a
            // tracked key down.
            w.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            w.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        }

        /** Draws the top window, and any dialog centred over it on a dimmed screen, into a PNG file. */
        void png(String file) throws Exception {
            List<View> windows = windows();
            View base = windows.get(0);
            // The bitmap has the activity window's pixel size. At this qualifier (360x640 dp at
            // xhdpi, 2x) that is 720x1280.
            Bitmap bm = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            base.draw(c);
            for (View w : windows.subList(1, windows.size())) {
                // A 60 %-black layer, alpha 0x99 of 0xFF, is drawn for each dialog, so every
                // further dialog darkens all beneath it again.
                c.drawColor(0x99000000);
                c.save();
                // Centres the dialog. For example, a 600x400 dialog over 720x1280 is drawn at
                // offset (60, 440).
                c.translate((base.getWidth() - w.getWidth()) / 2f, (base.getHeight() - w.getHeight()) / 2f);
                w.draw(c);
                c.restore();
            }
            try (FileOutputStream f = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect on the output.
                bm.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
            out.println("(wrote " + file + ", " + bm.getWidth() + "x" + bm.getHeight() + ")");
        }

        /**
         * Calls a screen's public static start method, e.g. "open TimersActivity.showTimers [] AA:BB:...":
         * NAME is a class in com.velravan, optionally with the method; the first parameter gets the top
         * activity, the others ARGS (the last one takes the rest of the line): a String as it is, a
         * BLEDevice by its address from BLEDeviceCache, anything else as JSON (numbers, true, lists).
         */
        void open(String a) throws Exception {
            // The first word names the class or class.method. The rest of the line holds the
            // arguments.
            String[] w = a.trim().split("\\s+", 2);
            String name = "com.velravan." + w[0], method = null;
            Class<?> cls;
            try {
                // The name is tried as a class first. If that fails, its last dotted part is taken
                // as the method. For example, "TimersActivity.showTimers" looks for `showTimers`
                // in `com.velravan.TimersActivity`.
                cls = Class.forName(name);
            } catch (ClassNotFoundException e) {
                method = name.substring(name.lastIndexOf('.') + 1);
                cls = Class.forName(name.substring(0, name.lastIndexOf('.')));
            }
            String rest = w.length > 1 ? w[1] : "";
            List<Method> candidates = new ArrayList<>();
            for (Method m : cls.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                // The first parameter must be a `Context` type that an `Activity` can fill. The
                // word count must equal the remaining parameters. A split limited to that count
                // means a method with one extra parameter takes the whole rest. One with none
                // matches only an empty rest, because limit 0 splits without limit.
                if (Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers()) && p.length > 0 && p[0].isAssignableFrom(Activity.class)
                        && Context.class.isAssignableFrom(p[0]) && (method == null || m.getName().equals(method))
                        && (rest.isEmpty() ? 0 : rest.split("\\s+", p.length - 1).length) == p.length - 1)
                    candidates.add(m);
            }
            // Exactly one match is needed. Overloads are told apart only by the number of
            // arguments.
            if (candidates.size() != 1)
                throw new IllegalArgumentException((candidates.isEmpty() ? "no" : "more than one") + " start method of " + cls.getSimpleName() + " takes these arguments" + (candidates.isEmpty() ? "" : ": " + candidates));
            Method m = candidates.get(0);
            Object[] args = new Object[m.getParameterCount()];
            args[0] = top().activity();
            // The same limited split as the match test, so the last parameter gets the rest of the
            // line.
            String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+", args.length - 1);
            for (int i = 1; i < args.length; i++) {
                Class<?> t = m.getParameterTypes()[i];
                if (t == String.class)
                    args[i] = words[i - 1];
                else if (t == BLEDevice.class && (args[i] = BLEDeviceCache.getByAddress(words[i - 1])) == null)
                    throw new IllegalArgumentException("no device " + words[i - 1] + " in BLEDeviceCache");
                else if (t != BLEDevice.class)
                    args[i] = new Gson().fromJson(words[i - 1], m.getGenericParameterTypes()[i]);
            }
            // A null target, since only static methods were kept.
            Object r = m.invoke(null, args);
            if (m.getReturnType() != void.class)
                out.println("(" + m.getName() + " returned " + r + ")");
        }

        // ---- voice and push messages

        /** The speech-recognition request that waits for `say`, and the activity that asked. */
        Activity listener;
        /**
         * Set by `launch` for a recognition request made for a result, and cleared by `say`.
         */
        Intent listening;

        /** A speech recognizer app that holds the microphone permission: MainActivity offers voice only with one. */
        public static void installRecognizer(Context app) {
            // The package is listed as holding `RECORD_AUDIO`, granted. The resolve info below
            // lets lookups for the speech action find a recognizer activity. Starting that
            // activity is caught in `launch`.
            PackageInfo p = new PackageInfo();
            p.packageName = "host.speech";
            p.requestedPermissions = new String[]{Manifest.permission.RECORD_AUDIO};
            p.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
            ResolveInfo r = new ResolveInfo();
            r.activityInfo = new ActivityInfo();
            r.activityInfo.packageName = p.packageName;
            r.activityInfo.name = "host.speech.Recognizer";
            shadowOf(app.getPackageManager()).installPackage(p);
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), r);
        }

        /** Answers the waiting speech-recognition request with TEXT as what was heard. */
        void say(String text) {
            // Each request takes one answer. `listening` is cleared before delivery, so a second
            // `say` is refused.
            if (listening == null)
                throw new IllegalArgumentException("no speech recognition is waiting: tap start_voice first");
            Intent asked = listening;
            listening = null;
            // The heard text goes back as the request's result: `RESULT_OK` with a one-element
            // `EXTRA_RESULTS` list.
            shadowOf(listener).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(text))));
        }

        /**
         * Delivers a push message with data KEY=VALUE ... (a value may hold spaces) as the phone does: a c2dm
         * RECEIVE intent handed to the messaging library's broadcast processor; then prints the notifications it posted.
         */
        void push(String a) throws Exception {
            Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
            // Splits only on spaces followed by a `KEY=` word, so values may contain spaces. For
            // example, "title=Door open body=Left open" gives "title=Door open" and "body=Left
            // open". Empty input gives one pair without "=" and is rejected.
            for (String pair : a.trim().split("\\s+(?=[^\\s=]+=)")) {
                String[] kv = pair.split("=", 2);
                if (kv.length < 2)
                    throw new IllegalArgumentException("push takes KEY=VALUE pairs");
                intent.putExtra(kv[0], kv[1]);
            }
            ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
            // A snapshot taken before delivery. Only notifications absent from it are printed
            // afterwards.
            List<Notification> before = nm.getAllNotifications();
            Task<Integer> delivered = new FcmBroadcastProcessor(app).process(intent);
            // The processor's task is waited on in slices, so the looper and real time both
            // advance while it works.
            while (!delivered.isComplete())
                run(SLICE);
            for (Notification n : nm.getAllNotifications())
                if (!before.contains(n))
                    out.println("(notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText() + ")");
        }
    }
}
