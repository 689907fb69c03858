/*
 * Runs the plug-in inside Robolectric from a plain main. main stores the calls file's path in a
 * system property and has JUnit run Device.run, because Robolectric sets up its device only inside
 * its test runner. Device.run calls start, which builds an activity, publishes it through
 * UnityPlayer's statics, gives it a validated Wi-Fi network and drives JKSDK's lifecycle calls.
 * Each line of the file is then split by words and invoked by call, with its String arguments
 * passed through fields and parse. After every line, settle drains the main looper and print emits
 * the log entries added since the last print, which the printed index tracks.
 */
package com.gartanex.host;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Log;

import com.gartanex.JKSDK;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host example: does Unity's part on a Robolectric device, then runs the calls of a text file,
 * one a line: {@code <class> <static method> <args...>}, invoked by reflection as Unity's CallStatic
 * does (a singleton's method goes to its getInstance()). A Context or Activity parameter gets the activity; int, long, boolean, String and byte[]
 * (UTF-8) arguments are parsed; {@code ${<class>.<static field>}} reads a field; {@code sleep <s>}
 * lets that much time pass on the wall clock and the main looper; {@code #} starts a comment. Prints each return value,
 * every message Unity gets, and the device's Logcat.
 */
public class UnityHost {
    public static void main(String[] args) {
        // JUnit creates the Device instance itself, so main has no way to hand it args; the system
        // property carries the path instead.
        System.setProperty("unityhost.calls", args[0]);
        Result result = new JUnitCore().run(Request.method(Device.class, "run"));
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        // The exit code is 0 only when run passed, so a script can tell a failed call line from
        // success.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Calls JKSDK.onCreate, onStart and onResume on a new activity, as Unity's activity does. */
    public static Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before JKSDK.onCreate, because plug-in code reaches the activity through these
        // statics, as AreaData.InitArea does with currentContext.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.currentContext = activity;
        // The active network is what a phone's connected Wi-Fi is: it reaches the internet and is validated.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Ties the capabilities to whatever network getActiveNetwork returns, so code that asks
        // the active network's capabilities sees Wi-Fi with INTERNET and VALIDATED.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // What the device does at app start: the manifest's startup provider starts WorkManager.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.gartanex.GunGirlRush.androidx-startup");
        JKSDK.onCreate(activity);
        JKSDK.onStart(activity);
        JKSDK.onResume();
        // Callbacks posted during start run here, so their output shows up in the first print,
        // before any call line.
        settle();
        return activity;
    }

    /** Lets the main looper run what background threads hand to it. */
    public static void settle() {
        // Ten rounds of an idle followed by a 20 ms real sleep give background threads about 200
        // ms to post work. The final idle runs whatever they posted during the last sleep.
        // Anything slower is picked up only by a later settle or by a sleep line.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // settle declares no checked exception, so an interrupt aborts the run unchecked.
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ShadowCredentialManager.class)
    public static class Device {
        /**
         * Index into ShadowLog's list of everything logged so far; print only moves it forward, so
         * each entry is printed once.
         */
        private int printed;

        @Test
        public void run() throws Exception {
            Activity activity = start();
            print();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("unityhost.calls")), StandardCharsets.UTF_8)) {
                // Everything after the first # is dropped before quotes are parsed, even a #
                // inside quotes.
                line = line.replaceAll("#.*", "").trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                List<String> words = words(line);
                if (words.get(0).equals("sleep")) {
                    // Time passes for background threads too: a real sleep, then the same step on the main looper.
                    for (long left = (long) (Double.parseDouble(words.get(1)) * 1000); left > 0; left -= 100) {
                        Thread.sleep(Math.min(left, 100));
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 100)));
                    }
                } else {
                    Object value = call(activity, words);
                    // A void method, or a null return, prints nothing.
                    if (value != null) System.out.println("returned " + value);
                }
                // Runs after every line, sleep lines included, so each print shows that line's
                // effects.
                settle();
                print();
            }
        }

        private void print() {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; printed < logs.size(); printed++) {
                ShadowLog.LogItem item = logs.get(printed);
                // Everything under the Unity tag is printed at any level. Other tags print only at
                // INFO or above, except tags starting with AndroidNative, which print at every
                // level.
                if (item.tag.equals("Unity")) System.out.println("Unity gets " + item.msg);
                else if (item.type >= Log.INFO || item.tag.startsWith("AndroidNative")) System.out.println("  log " + item.tag + ": " + item.msg);
            }
        }
    }

    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        // A double-quoted run becomes one word without its quotes and may hold spaces; for
        // example, a "b c" d gives a, b c and d. An unclosed quote falls to the second branch and
        // stays inside a plain word.
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        return words;
    }

    private static Object call(Activity activity, List<String> words) throws Exception {
        // Words 0 and 1 are the class and method name; a line of a single word fails here.
        List<String> args = words.subList(2, words.size());
        for (Method method : Class.forName(words.get(0)).getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Only non-Context parameters count against the line's arguments, so a (Context,
            // String) method matches a line with one argument. The first public method, inherited
            // ones included, whose name and count match is used. getMethods has no fixed order, so
            // overloads with the same count but different types are ambiguous.
            long given = java.util.Arrays.stream(types).filter(t -> !Context.class.isAssignableFrom(t)).count();
            if (!method.getName().equals(words.get(1)) || given != args.size()) continue;
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                // next walks the line's arguments in order and is skipped for Context positions.
                // Every Context position gets the activity, which also fills Activity parameters,
                // since an Activity is a Context.
                values[i] = Context.class.isAssignableFrom(types[i]) ? activity : parse(types[i], fields(args.get(next++)));
            }
            // An instance method is called on the singleton, as Unity calls getInstance() first.
            Object target = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : method.getDeclaringClass().getMethod("getInstance").invoke(null);
            return method.invoke(target, values);
        }
        throw new NoSuchMethodException(words.get(0) + "." + words.get(1) + " with " + args.size() + " arguments");
    }

    /** Replaces each ${class.field} with the value of that static field. */
    private static String fields(String arg) throws Exception {
        // The class part is lazy and the field part takes only word characters. So ${a.b.C.F}
        // splits at the last dot: class a.b.C, field F. Text around each placeholder is kept.
        Matcher m = Pattern.compile("\\$\\{(.+?)\\.(\\w+)}").matcher(arg);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Field field = Class.forName(m.group(1)).getDeclaredField(m.group(2));
            field.setAccessible(true);
            // quoteReplacement keeps a $ or backslash in the field's value from being read as a
            // group reference. A null value becomes the text null.
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(field.get(null))));
        }
        return m.appendTail(out).toString();
    }

    private static Object parse(Class<?> type, String arg) {
        // Only the primitive int, long and boolean match; a boxed Integer parameter falls through
        // to the exception. Boolean.parseBoolean gives false for anything but "true" in any case,
        // so a typo turns into false rather than an error.
        if (type == int.class) return Integer.parseInt(arg);
        if (type == long.class) return Long.parseLong(arg);
        if (type == boolean.class) return Boolean.parseBoolean(arg);
        if (type == byte[].class) return arg.getBytes(StandardCharsets.UTF_8);
        if (type == String.class) return arg;
        throw new IllegalArgumentException("Unity passes no " + type.getName());
    }
}
