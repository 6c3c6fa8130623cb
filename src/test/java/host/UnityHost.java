/*
 * Boots the app under Robolectric and drives its Java API from a text script, one line at a time.
 * start launches the manifest's launcher activity, seeds the named table with the activity, the
 * application and the server URL, then runs each script line through run, prints the result and
 * lets Launcher start any activity the call asked for. run splits a line into words and dispatches
 * on the first word, which is wait, an assignment, proxy, set, new, or a static or instance call.
 * Overloads are picked by argument count, then by whether convert can turn every word into the
 * parameter's type through value.
 */
package host;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.soldanor.freefireth.FFApplication;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import server.StandInServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the part of the Unity engine: starts the app as Android does (the manifest's Application, then the
 * launcher activity, and after each line the activities the app started) and, given -Dscript=FILE, runs the script's calls into the Java side, one a line:
 * <pre>
 *   # a comment
 *   call pkg.Class.method arg ...      a static call
 *   new name = pkg.Class arg ...       a new object, kept under the name
 *   name.method arg ...                a call on a named object
 *   name = call ... | name = x.m ...   keeps the return value under the name
 *   proxy name = pkg.Iface[,pkg.If2]   a callback object, as C# hands one in: prints each call made on it
 *   set pkg.Class.field value          sets a static field (or name.field on a named object)
 *   wait MS                            runs the main looper for MS milliseconds
 * </pre>
 * Arguments are words or "quoted strings", converted to the parameter types; null, $activity and $app
 * stand for themselves, $server (also inside a word) for the URL of the servers' stand-in, $name for a named object;
 * {@code @path} gives a file's bytes where a byte[] is wanted.
 * Each return value is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Objects kept by script name; value looks them up as $name, and calls and set look them up by
     * the part before the last dot.
     */
    private final Map<String, Object> named = new HashMap<>();

    /** Starts the launcher activity of the manifest, as the one running for Launcher, and returns it. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // resolveActivity finds the activity that answers MAIN with the LAUNCHER category inside
        // this package.
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        Class<? extends Activity> type;
        try {
            // For an activity alias, targetActivity names the class that really runs.
            type = Class.forName(info.targetActivity != null ? info.targetActivity : info.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the launcher activity is not in the build", e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Registering it lets Launcher deliver later intents for this class through onNewIntent
        // instead of creating a second instance.
        Launcher.running.put(type.getName(), controller); // a later link or notification tap reaches this one
        return controller.get();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        // Confirms the manifest's Application class is running and that the launched activity is
        // the one UnityPlayer holds as current.
        assertTrue(RuntimeEnvironment.getApplication() instanceof FFApplication);
        assertSame(activity, UnityPlayer.currentActivity);
        named.put("activity", activity);
        named.put("app", RuntimeEnvironment.getApplication());
        // The server URL is stored as a name so that $server can be replaced textually before any
        // line is parsed.
        named.put("server", StandInServer.start().url());
        String script = System.getProperty("script");
        // Without a script, the test only checks the launch.
        if (script == null || script.isEmpty()) return;
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // $server is replaced throughout the line, inside words and quoted strings too, before
            // it is split.
            Object result = run(line.replace("$server", (String) named.get("server")));
            // Wrapping the result in a one-element array lets deepToString print arrays by
            // content; the outer brackets are then removed, so "ok" prints as ok and int[]{1,2} as
            // [1, 2]. With (?s) the pattern also matches results that contain line breaks.
            if (result != NONE) System.out.println("< " + Arrays.deepToString(new Object[]{result}).replaceFirst("(?s)^\\[(.*)]$", "$1"));
            // Runs after every line, so an activity a call started is running before the next line
            // executes.
            Launcher.startActivities(); // as Android would, for each activity the call started
        }
    }

    /**
     * Marks calls that return nothing, so a void call prints no line while a null return prints
     * "null".
     */
    private static final Object NONE = new Object();
    /**
     * Group 1 takes the inside of a double-quoted string, allowing backslash escapes; group 2
     * takes any run of non-space characters.
     */
    private static final Pattern WORD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)");

    private Object run(String line) throws Exception {
        List<String> words = new ArrayList<>();
        // A quoted word keeps a leading quote mark, so value treats it as text: a quoted null, a
        // quoted $x or a quoted @path stays a string. Only \" is unescaped; any other backslash
        // sequence is kept as written.
        Matcher m = WORD.matcher(line);
        while (m.find()) words.add(m.group(1) != null ? "\"" + m.group(1).replace("\\\"", "\"") : m.group(2));
        // Each branch below reads its remaining words from the list, and the head word has already
        // been removed.
        String head = words.remove(0);
        if (head.equals("wait")) {
            // The wait measures real time and sleeps in 10 ms steps, running 10 ms of looper time
            // on each step, so "wait 100" gives about ten rounds of both.
            long end = System.currentTimeMillis() + Long.parseLong(words.get(0));
            while (System.currentTimeMillis() < end) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            return NONE;
        }
        // "x = ..." is an assignment, except after new and proxy, whose syntax includes its own
        // "=".
        if (words.size() > 1 && words.get(0).equals("=") && !head.equals("new") && !head.equals("proxy")) {
            // Everything after the first '=' is run as its own line, and the result is stored even
            // when it is NONE.
            Object result = run(line.substring(line.indexOf('=') + 1).trim());
            named.put(head, result);
            return result;
        }
        if (head.equals("proxy")) {
            String name = words.get(0);
            // The third word lists interface names separated by commas, such as a.B,a.C; they must
            // be interfaces for Proxy to accept them.
            String[] names = words.get(2).split(",");
            Class<?>[] types = new Class<?>[names.length];
            for (int i = 0; i < names.length; i++) types[i] = Class.forName(names[i]);
            named.put(name, Proxy.newProxyInstance(getClass().getClassLoader(), types, (proxy, method, args) -> {
                // Object's methods are answered without printing: equals tests identity, hashCode
                // is the identity hash, and toString gives the proxy's name.
                if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : name;
                System.out.println("Callback " + name + "." + method.getName() + (args == null ? "()" : Arrays.deepToString(args).replaceFirst("^\\[(.*)]$", "($1)")));
                Class<?> r = method.getReturnType();
                // Callbacks return false for boolean, zero for any other primitive (read from a
                // new one-element array), and null for void or object types.
                return r == boolean.class ? false : r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
            }));
            return NONE;
        }
        if (head.equals("set")) {
            String path = words.get(0);
            int dot = path.lastIndexOf('.');
            // If the part before the last dot is a name, the field is set on that object;
            // otherwise the part is treated as a class name and the field is set statically with a
            // null target.
            Object target = named.get(path.substring(0, dot));
            // getField finds only public fields, inherited ones included.
            Field field = (target != null ? target.getClass() : Class.forName(path.substring(0, dot))).getField(path.substring(dot + 1));
            field.set(target, value(field.getType(), words.get(1)));
            return NONE;
        }
        if (head.equals("new")) {
            String name = words.remove(0);
            words.remove(0); // =
            Class<?> type = Class.forName(words.remove(0));
            // The first public constructor whose parameters all convert is used; getConstructors
            // has no set order, so overloads with the same count can be matched either way.
            for (Constructor<?> c : type.getConstructors()) {
                Object[] args = convert(c, words);
                if (args != null) {
                    named.put(name, c.newInstance(args));
                    return NONE;
                }
            }
            throw new IllegalArgumentException("no constructor fits: " + line);
        }
        // After "call" the next word is the method path; a line starting with name.method already
        // has it as the head.
        if (head.equals("call")) head = words.remove(0);
        int dot = head.lastIndexOf('.');
        // Named objects take precedence over class names when the prefix matches both.
        Object target = named.get(head.substring(0, dot));
        Class<?> type = target != null ? target.getClass() : Class.forName(head.substring(0, dot));
        for (Method method : type.getMethods()) {
            // A named target selects only instance methods and a class selects only static ones;
            // the first overload whose arguments convert is invoked.
            if (!method.getName().equals(head.substring(dot + 1)) || (target == null) != Modifier.isStatic(method.getModifiers())) continue;
            Object[] args = convert(method, words);
            if (args != null) {
                Object result = method.invoke(target, args);
                // Idling after the call runs work the call posted to the main thread, before its
                // result is printed.
                shadowOf(Looper.getMainLooper()).idle();
                return method.getReturnType() == void.class ? NONE : result;
            }
        }
        throw new IllegalArgumentException("no method fits: " + line);
    }

    private Object[] convert(Executable executable, List<String> words) {
        Class<?>[] types = executable.getParameterTypes();
        // A count mismatch rules out an overload before any word is converted.
        if (types.length != words.size()) return null;
        Object[] args = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) args[i] = value(types[i], words.get(i));
        } catch (RuntimeException e) {
            return null;
        }
        return args;
    }

    private Object value(Class<?> type, String word) {
        // A bare null fits any reference type but no primitive parameter.
        if (word.equals("null")) {
            if (type.isPrimitive()) throw new IllegalArgumentException();
            return null;
        }
        // A $name that is not in the table falls through and is read as plain text; a stored
        // object fits only if it is an instance of the parameter type.
        if (word.startsWith("$") && named.containsKey(word.substring(1))) {
            Object o = named.get(word.substring(1));
            if (!type.isInstance(o)) throw new IllegalArgumentException();
            return o;
        }
        // The leading quote mark run left on quoted words is removed here, so the rest of this
        // method sees only the text.
        String text = word.startsWith("\"") ? word.substring(1) : word;
        // @path is read as a file only for a byte[] parameter; for a String it is the literal
        // text.
        if (type == byte[].class && text.startsWith("@")) {
            try {
                return Files.readAllBytes(Paths.get(text.substring(1)));
            } catch (java.io.IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        // Object parameters take the text as a String, so a number passed as Object stays text.
        if (type == String.class || type == CharSequence.class || type == Object.class) return text;
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        if (type == boolean.class || type == Boolean.class) {
            // Only the exact words true and false are accepted, so a different word fails and the
            // next overload is tried.
            if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException();
            return Boolean.parseBoolean(text);
        }
        if (type.isArray()) {
            // Arrays are comma-separated, and each part is converted as the element type: "1,2,3"
            // gives int[]{1,2,3}, an empty quoted string gives an empty array, and a part may be
            // null or a $name.
            String[] parts = text.isEmpty() ? new String[0] : text.split(",");
            Object array = Array.newInstance(type.getComponentType(), parts.length);
            for (int i = 0; i < parts.length; i++) Array.set(array, i, value(type.getComponentType(), parts[i]));
            return array;
        }
        throw new IllegalArgumentException();
    }
}
