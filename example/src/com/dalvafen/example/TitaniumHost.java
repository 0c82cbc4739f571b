/*
 * Drives the modules as Titanium would, inside a Robolectric test. run() builds a root activity
 * holding a vertical layout, calls each module's static onAppCreate, creates each module under its
 * Kroll name, and then reads the script one line at a time. LINE parses each line. The line then
 * goes either to verb(), which plays the user and the hardware through Robolectric shadows, or by
 * reflection to a module's or proxy's @Kroll methods and properties. The objects map is the
 * namespace that targets and variables resolve in, and the main looper is drained after every
 * line.
 */
package com.dalvafen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import camera.CameraDevice;
import com.dalvafen.eseecloud.TiEseeCloudModule;
import com.dalvafen.eseecloud.TimeSliderProxy;
import com.dalvafen.eseecloud.VrTimeBarProxy;
import com.dalvafen.volumecontrol.VolumeControlModule;
import com.dalvafen.wifi.WifiScanModule;
import com.google.zxing.client.android.ZxingActivity;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the Titanium host's part for these modules, under Robolectric (Android's host here): calls
 * each module's onAppCreate with the application, creates the modules on the app's root window, and
 * runs a script, one JavaScript call a line, against their @Kroll methods. It prints what each call
 * returns and each event that a listener of the script receives. A few verbs stand for what the
 * phone's user and hardware do (see the README).
 * Run: mvn -q test -Dtest=TitaniumHost [-Dscript=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class TitaniumHost {
    private static final Class<?>[] MODULES = {TiEseeCloudModule.class, VolumeControlModule.class, WifiScanModule.class};
    /**
     * These are the proxy classes that a module's createX call can build; proxyClass matches them
     * by class name and by creatableInModule.
     */
    private static final Class<?>[] PROXIES = {TimeSliderProxy.class, VrTimeBarProxy.class};
    /** [var =] [Target.]name(args) | Target.property [= value] */
    private static final Pattern LINE =
            Pattern.compile("(?:(\\w+)\\s*=\\s*)?(?:(\\w+)\\.)?(\\w+)\\s*(?:\\((.*)\\)|=\\s*(.+))?\\s*;?");

    /**
     * Module names and assigned variables both live here, so after "x = ..." x works as a call
     * target and as the first argument of tap, drag and save.
     */
    private final Map<String, Object> objects = new HashMap<>();
    /**
     * Holds the native view of each proxy made by create(), keyed by the proxy.
     */
    private final Map<Object, View> views = new HashMap<>();
    private TiApplication app;
    private Activity root;
    private LinearLayout screen;
    /**
     * Holds the activity started by the latest launch; frame and save("screen") use it.
     */
    private Activity launched;
    /**
     * Holds the camera device from the device verb, which is closed when the script ends.
     */
    private CameraDevice device;

    @Test
    public void run() throws Exception {
        // This relies on the configured application being a TiApplication; otherwise the cast
        // throws.
        app = (TiApplication) RuntimeEnvironment.getApplication();
        root = Robolectric.buildActivity(Activity.class).setup().get();
        // Created views stack vertically in this layout, which is the root's whole content.
        screen = new LinearLayout(root);
        screen.setOrientation(LinearLayout.VERTICAL);
        root.setContentView(screen);
        for (Class<?> module : MODULES) {
            for (Method m : module.getMethods()) {
                // The hooks are invoked with a null receiver, so they must be static, and they run
                // before the module is constructed.
                if (m.isAnnotationPresent(Kroll.onAppCreate.class)) {
                    m.invoke(null, app);
                }
            }
            // The module is registered under its annotation's name and needs a public no-argument
            // constructor.
            objects.put(module.getAnnotation(Kroll.module.class).name(), module.getConstructor().newInstance());
        }
        // The path comes from -Dscript, relative to the working directory.
        String script = System.getProperty("script", "example/demo.js");
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            // Only whole-line // comments are skipped; text after code on the same line reaches
            // the parser.
            if (line.isEmpty() || line.startsWith("//")) {
                continue;
            }
            System.out.println("> " + line);
            // A failing line is reported and the script goes on. An exception thrown inside the
            // invoked module method arrives wrapped, so its cause prints as "threw"; host-side
            // problems such as bad syntax, an unknown target or a wrong cast print as "error".
            try {
                run(line);
            } catch (InvocationTargetException e) {
                System.out.println("threw " + e.getCause());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            // This runs even after a failure, delivering whatever the line posted to the main
            // looper.
            idle();
        }
        if (device != null) {
            device.close();
        }
    }

    /**
     * Routes one line. For example, "bar = cloud.createTimeSlider({...})" gives var bar, target
     * cloud, name createTimeSlider and the text in the parentheses as group 4. "cloud.level = 3"
     * has no group 4 and has "3" as group 5. "launch()" has no target.
     */
    private void run(String line) throws Exception {
        Matcher m = LINE.matcher(line);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a call");
        }
        String var = m.group(1), target = m.group(2), name = m.group(3);
        // A line without "Target." is a verb; written without parentheses it gets an empty
        // argument list.
        if (target == null) {
            verb(name, arguments(m.group(4)));
            return;
        }
        Object object = objects.get(target);
        if (object == null) {
            throw new IllegalArgumentException("no " + target);
        }
        Object result;
        // No parentheses means a property: a getter without "= value", otherwise a setter.
        if (m.group(4) == null) {
            result = property(object, name, m.group(5));
        } else if (name.equals("addEventListener")) {
            // Only the event name is used; each event's data is printed, and nothing is stored
            // even if the line assigns a variable.
            String event = (String) arguments(m.group(4))[0];
            ((KrollProxy) object).addEventListener(event, data -> System.out.println("event " + event + ": " + data));
            return;
        } else if (name.startsWith("create") && proxyClass(object, name) != null) {
            result = create(proxyClass(object, name), (Map<String, Object>) arguments(m.group(4))[0]);
        } else {
            result = call(object, name, arguments(m.group(4)));
        }
        // With a variable the result is stored and not printed. Without one, void results print
        // nothing, while a null return prints "returned null".
        if (var != null) {
            objects.put(var, result);
        } else if (result != Void.TYPE) {
            System.out.println("returned " + result);
        }
    }

    /**
     * Strips the six letters of "create": createTimeSlider looks for TimeSliderProxy, whose
     * creatableInModule must be exactly this module's class.
     */
    private Class<?> proxyClass(Object module, String create) {
        for (Class<?> proxy : PROXIES) {
            if (proxy.getAnnotation(Kroll.proxy.class).creatableInModule() == module.getClass()
                    && proxy.getSimpleName().equals(create.substring(6) + "Proxy")) {
                return proxy;
            }
        }
        return null;
    }

    /** As Titanium builds a view proxy: creation options, then its view on the activity on screen. */
    private Object create(Class<?> type, Map<String, Object> options) throws Exception {
        TiViewProxy proxy = (TiViewProxy) type.getConstructor().newInstance();
        proxy.handleCreationDict(new KrollDict(options));
        // The view is built against the root activity, even if another activity has been launched.
        View view = proxy.createView(root).getNativeView();
        // A height of 0 with weight 1 gives every created view an equal share of the screen's
        // height, so a second create halves the first.
        screen.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        views.put(proxy, view);
        return proxy;
    }

    private static Object call(Object target, String name, Object[] args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(Kroll.method.class)) {
                Class<?>[] types = m.getParameterTypes();
                // A method with a single Object[] parameter receives the whole argument array as
                // that one argument. Any other method gets the arguments spread, so their count
                // and types must fit or invoke throws.
                Object result = m.invoke(target, types.length == 1 && types[0] == Object[].class ? new Object[] {args} : args);
                // Void.TYPE marks a void method so that run() prints nothing for it.
                return m.getReturnType() == void.class ? Void.TYPE : result;
            }
        }
        throw new NoSuchMethodException("no @Kroll.method " + name);
    }

    private static Object property(Object target, String name, String value) throws Exception {
        // For example, the name level gives Level, so getLevel or setLevel is searched for, each
        // only with its Kroll property annotation.
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : target.getClass().getMethods()) {
            if (value == null && m.getName().equals("get" + suffix) && m.isAnnotationPresent(Kroll.getProperty.class)) {
                return m.invoke(target);
            }
            if (value != null && m.getName().equals("set" + suffix) && m.isAnnotationPresent(Kroll.setProperty.class)) {
                // The value text is parsed like an argument list, and only its first element is
                // passed.
                m.invoke(target, arguments(value)[0]);
                return Void.TYPE;
            }
        }
        throw new NoSuchMethodException("no property " + name);
    }

    /** The user's and the hardware's part. */
    private void verb(String name, Object[] args) throws Exception {
        // This is fetched for every verb but used only by the Wi-Fi ones.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        switch (name) {
            case "launch": {
                // Takes and removes the next activity start that Robolectric recorded; it prints
                // null when nothing was started.
                Intent intent = shadowOf(app).getNextStartedActivity();
                System.out.println("started " + intent + (intent == null ? "" : " " + intent.getExtras()));
                // The started activity is created and brought up with the same intent, so its
                // extras reach it.
                if (intent != null && intent.getComponent() != null) {
                    launched = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class), intent).setup().get();
                }
                break;
            }
            case "frame": {
                // args[0] is an image file path, decoded and handed to the launched scanner
                // activity as a preview frame. A frame with no launched scanner fails and prints
                // as an error.
                try (InputStream in = new FileInputStream((String) args[0])) {
                    ((ZxingActivity) launched).onPreviewFrame(BitmapFactory.decodeStream(in));
                }
                break;
            }
            case "wifiScan": {
                List<ScanResult> results = new ArrayList<>();
                // args[0] is an array of maps with SSID, capabilities, level and frequency; level
                // and frequency must be whole numbers so they arrive as Integer.
                for (Object o : (Object[]) args[0]) {
                    Map<?, ?> r = (Map<?, ?>) o;
                    // Each result gets a BSSID built from its position in the list.
                    results.add(ShadowScanResult.newInstance((String) r.get("SSID"), "02:00:00:00:00:0" + results.size(),
                            (String) r.get("capabilities"), (Integer) r.get("level"), (Integer) r.get("frequency")));
                }
                shadowOf(wifi).setScanResults(results);
                // The broadcast is what tells registered receivers that new results are there.
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                break;
            }
            case "wifiState": {
                Map<?, ?> s = (Map<?, ?>) args[0];
                if (s.containsKey("enabled")) {
                    wifi.setWifiEnabled((Boolean) s.get("enabled"));
                }
                if (s.containsKey("state")) {
                    // state must name a DetailedState constant such as CONNECTED; any other text
                    // throws.
                    NetworkInfo.DetailedState state = NetworkInfo.DetailedState.valueOf((String) s.get("state"));
                    WifiInfo info = ShadowWifiInfo.newInstance();
                    if (s.containsKey("SSID")) {
                        shadowOf(info).setSSID((String) s.get("SSID"));
                    }
                    // Only the CONNECTED state gets a BSSID.
                    shadowOf(info).setBSSID(state == NetworkInfo.DetailedState.CONNECTED ? "02:00:00:00:00:aa" : null);
                    // networkId defaults to -1 when it is absent.
                    shadowOf(info).setNetworkId(s.containsKey("networkId") ? (Integer) s.get("networkId") : -1);
                    shadowOf(wifi).setConnectionInfo(info);
                    Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    // The NetworkInfo counts as connected only in the CONNECTED state.
                    intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state,
                            ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED));
                    app.sendBroadcast(intent);
                }
                break;
            }
            case "tap": {
                // args[0] is a variable holding a created proxy, and args[1] names an id resource
                // in the app's package; the view with that id inside the proxy's view is clicked.
                View view = views.get(objects.get(args[0]));
                view.findViewById(app.getResources().getIdentifier((String) args[1], "id", app.getPackageName()))
                        .performClick();
                break;
            }
            case "drag": {
                View view = views.get(objects.get(args[0]));
                // The drag touches 10 px above the view's bottom edge and runs from x from to x
                // to.
                float y = view.getHeight() - 10, from = (Integer) args[1], to = (Integer) args[2];
                long down = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
                // Five moves come at even steps 20 ms apart. For example, from 100 to 300 passes x
                // 140, 180, 220, 260 and 300, and the release follows at 120 ms.
                for (int i = 1; i <= 5; i++) {
                    view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                            from + (to - from) * i / 5, y, 0));
                }
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, to, y, 0));
                break;
            }
            case "save": {
                // "screen" captures the launched activity's whole window while it isn't finishing,
                // otherwise the root's; any other name captures that proxy's view.
                View view = "screen".equals(args[0]) ? (launched != null && !launched.isFinishing() ? launched : root)
                        .getWindow().getDecorView() : views.get(objects.get(args[0]));
                // The bitmap takes the view's laid-out size; zero width or height makes
                // createBitmap throw.
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream((String) args[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + args[1] + " (" + view.getWidth() + "x" + view.getHeight() + ")");
                break;
            }
            case "device": {
                Map<?, ?> d = (Map<?, ?>) args[0];
                device = new CameraDevice((String) d.get("id"), (String) d.get("name"), (Integer) d.get("channels"),
                        (String) d.get("user"), (String) d.get("password")).start();
                System.out.println("camera device " + d.get("id") + " on loopback");
                break;
            }
            case "volume": {
                AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                // Reads back the music stream volume so the effect of a volume call can be seen.
                System.out.println("music volume " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;
            }
            case "wait":
                // args[0] is milliseconds of wall time. The looper is drained every 20 ms so work
                // posted from background threads gets delivered; for example, wait(1000) runs
                // about 50 rounds.
                for (long end = System.currentTimeMillis() + (Integer) args[0]; System.currentTimeMillis() < end; ) {
                    idle();
                    Thread.sleep(20);
                }
                break;
            default:
                throw new IllegalArgumentException("no verb " + name);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call's arguments as Titanium hands them to Java (see the README). */
    private static Object[] arguments(String text) throws Exception {
        // Brackets turn the argument text into a JSON array, so {"a":1}, 2 becomes a map and an
        // int, and null text gives an empty array.
        return (Object[]) toTitanium(new JSONArray("[" + (text == null ? "" : text) + "]"));
    }

    /**
     * Converts recursively: arrays become Object[], objects become HashMap, and JSON null becomes
     * null; other values pass through.
     */
    private static Object toTitanium(Object json) throws Exception {
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            Object[] values = new Object[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = toTitanium(array.get(i));
            }
            return values;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toTitanium(object.get(key)));
            }
            return map;
        }
        if (json instanceof Number) {
            Number n = (Number) json;
            // A Double with a fraction stays a Double: 2.5 stays, but 3.0 becomes the int 3.
            if (n instanceof Double && n.doubleValue() != Math.rint(n.doubleValue())) {
                return n;
            }
            long whole = n.longValue();
            // Whole numbers become Integer when they fit and Long otherwise; for example,
            // 5000000000 stays a Long.
            return whole == (int) whole ? (Object) (int) whole : (Object) whole;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
