// Start runner: serves the stand-in site, runs the app in Robolectric as a phone would and follows the actions in -Dtour=FILE, printing each screen.
package tour;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.webkit.*;
import android.widget.*;
import java.io.*;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Tour {
    static stubsite.StubSite site;
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final Map<WebView, Object[]> pages = new IdentityHashMap<>();
    Application app;
    Intent main;
    int toasts;
    TextView typed;
    ShadowActivity.PermissionsRequest answered;
    long downloads; // the id of the next download to finish

    static class Miss extends RuntimeException { Miss(String m) { super(m); } }

    static void out(Object o) { System.out.println(o); }

    @BeforeClass
    public static void startSite() throws Exception {
        site = stubsite.StubSite.start(8089);
    }

    @AfterClass
    public static void stopSite() throws Exception {
        if (site != null) site.stop();
    }

    @Test
    public void tour() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This phone has no advertising id service, which Facebook's SDK binds to and waits for.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // A phone creates the manifest's content providers at start; Robolectric leaves that to the test.
        ProviderInfo[] ps = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // The providers are made after the Application's onCreate has run, the reverse of a phone,
        // which creates them before it.
        for (ProviderInfo pi : ps == null ? new ProviderInfo[0] : ps) {
            Robolectric.buildContentProvider(Class.forName(pi.name).asSubclass(ContentProvider.class)).create(pi);
        }
        // View animations run as on a phone, in the frames drawn each tick, rather than on Robolectric's own clock.
        ShadowView.setUseRealViewAnimations(true);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        main.setClassName(app, app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        launch(new Intent(main));
        settle();
        show();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("tour", "stubs/run/tour.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out("\n> " + line);
            String[] w = line.split("\\s+", 2);
            try {
                if (act(w[0], w.length > 1 ? w[1] : "")) {
                    settle();
                    show();
                }
            } catch (Miss e) {
                out("! " + e.getMessage());
            }
        }
    }

    boolean act(String cmd, String arg) throws Exception {
        // The launcher icon starts the app again with no screen open.
        Activity a = cmd.equals("relaunch") ? null : top().get();
        switch (cmd) {
            case "screen": return true;
            case "wait": run(Long.parseLong(arg)); return true;
            case "tap": if (arg.startsWith("#")) click(byId(arg.substring(1))); else tap(arg); return true;
            case "type": type(arg); return true;
            case "enter":
                if (typed == null) throw new Miss("nothing typed yet");
                typed.onEditorAction(typed.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                return true;
            case "row": row(Integer.parseInt(arg)); return true;
            case "swipe": ViewPager v = first(visible(decor(a), false), ViewPager.class); v.setCurrentItem(v.getCurrentItem() + (arg.equals("left") ? 1 : -1), false); return true;
            case "back": back(); return true;
            case "menu": Menu m = menu(a); invoke(m, item(m, arg)); return true;
            case "drawer": m = first(all(decor(a)), NavigationView.class).getMenu(); invoke(m, item(m, arg)); return true;
            case "link": link(web(), arg); return true;
            case "js": js(arg.split("\\s+")); return true;
            case "push": push(arg); return true;
            case "open-notification":
                List<Notification> ns = shadowOf(notifications()).getAllNotifications();
                if (ns.isEmpty()) throw new Miss("no notification");
                // Only the content intent is sent; a notification set to cancel itself stays
                // listed, where a phone would remove it on the tap.
                ns.get(ns.size() - 1).contentIntent.send();
                return true;
            case "shake": shake(); return true;
            case "pull": drag(list(), 10, 400); return true;
            case "scroll": View l = list(); drag(l, l.getHeight() - 10, 20 - l.getHeight()); return true;
            case "allow": case "deny": answer(a, cmd.equals("allow")); return true;
            case "longpress": longpress(arg); return true;
            case "double-tap": doubleTap(byId(arg.substring(1))); return true;
            case "offline": case "online": online(cmd.equals("online")); return true;
            case "relaunch": for (ActivityController<? extends Activity> c : stack) c.get().finish(); follow(); launch(new Intent(main)); return true;
            case "shot": shot(a, arg); return false;
            default: out("(skipped)"); return false;
        }
    }

    // One 50 ms tick of the phone; true while the app is still working.
    boolean step() throws Exception {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        boolean busy = !l.isIdle();
        l.idleFor(50, TimeUnit.MILLISECONDS);
        if (!stack.isEmpty()) for (View r : roots()) if (r.isAttachedToWindow() && r.getWidth() > 0) draw(r).recycle();
        Executor e = AsyncTask.THREAD_POOL_EXECUTOR;
        if (e instanceof ThreadPoolExecutor) busy |= ((ThreadPoolExecutor) e).getActiveCount() > 0 || !((ThreadPoolExecutor) e).getQueue().isEmpty();
        busy |= follow();
        busy |= downloads();
        pageLoads();
        Thread.sleep(50);
        return busy;
    }

    void settle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 8 && System.currentTimeMillis() < end; ) quiet = step() ? 0 : quiet + 1;
    }

    void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) step();
    }

    ActivityController<? extends Activity> top() {
        if (stack.isEmpty()) throw new Miss("no activity");
        return stack.get(stack.size() - 1);
    }

    static View decor(Activity a) { return a.getWindow().getDecorView(); }

    // Starts the activities the app asked for and closes the finished ones, keeping the back stack.
    boolean follow() throws Exception {
        boolean any = false;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; any = true) launch(i);
        ActivityController<? extends Activity> was = stack.isEmpty() ? null : top();
        for (int k = stack.size() - 1; k >= 0; k--) {
            ActivityController<? extends Activity> c = stack.get(k);
            if (!c.get().isFinishing()) continue;
            stack.remove(k);
            any = true;
            if (c == was) c.pause().stop();
            c.destroy();
        }
        if (was != null && !stack.contains(was) && !stack.isEmpty()) top().restart().resume();
        return any;
    }

    void launch(Intent i) throws Exception {
        ComponentName cn = i.getComponent();
        ResolveInfo r = cn == null ? app.getPackageManager().resolveActivity(i, 0) : null;
        if (r != null) cn = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
        Class<? extends Activity> cls = null;
        try {
            if (cn != null) cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            cls = null;
        }
        // An activity outside the app is only printed here, where a phone would open that app.
        if (cls == null) {
            Intent in = i.getParcelableExtra(Intent.EXTRA_INTENT);
            out("(outside the app: " + i + (in == null ? "" : " of " + in + " " + in.getExtras()) + ")");
            return;
        }
        int f = i.getFlags();
        // A singleTask activity takes the intent in its one instance, as CLEAR_TOP with SINGLE_TOP does.
        if (app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            f |= Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        }
        // Here SINGLE_TOP counts only together with CLEAR_TOP, and a singleTop launch mode is not
        // read, so both start a new instance where a phone would hand the intent to the one on
        // top; CLEAR_TASK finishes all even without NEW_TASK, which a phone needs with it.
        for (int k = 0; k < stack.size(); k++) {
            Activity a = stack.get(k).get();
            if ((f & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) a.finish();
            if ((f & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0 || a.getClass() != cls || a.isFinishing()) continue;
            for (int j = k + 1; j < stack.size(); j++) stack.get(j).get().finish();
            if ((f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                // A phone pauses the activity on screen around the new intent.
                if (k == stack.size() - 1) stack.get(k).pause().newIntent(i).resume();
                else stack.get(k).newIntent(i);
                return;
            }
            a.finish();
        }
        ActivityController<? extends Activity> prev = stack.isEmpty() ? null : top();
        if (prev != null) prev.pause();
        stack.add(Robolectric.buildActivity(cls, i).setup());
        if (prev != null) prev.stop();
    }

    // A phone finishes loading each page a web view is given; Robolectric does not, so tell the app.
    void pageLoads() {
        if (stack.isEmpty()) return;
        // Only web views in the top activity's window are checked; a phone also finishes pages in
        // dialogs and in activities behind it.
        for (View v : all(decor(top().get()))) {
            if (!(v instanceof WebView)) continue;
            WebView w = (WebView) v;
            ShadowWebView s = shadowOf(w);
            Object[] seen = pages.get(w);
            if (seen == null) pages.put(w, seen = new Object[3]);
            String u = s.getLastLoadedUrl();
            if (u != null && u.startsWith("javascript:")) u = (String) seen[0];
            ShadowWebView.LoadDataWithBaseURL d = s.getLastLoadDataWithBaseURL();
            Object[] now = {u, d, s.getLastLoadData()};
            if (Arrays.equals(now, seen)) continue;
            String url = u != null && !u.equals(seen[0]) ? u : d != null && d.baseUrl != null ? d.baseUrl : "about:blank";
            System.arraycopy(now, 0, seen, 0, 3);
            WebViewClient c = s.getWebViewClient();
            // Progress jumps straight to 100 and onReceivedError never comes, while a phone can
            // report progress in steps and an error when a page fails to load.
            if (c != null) c.onPageStarted(w, url, null);
            if (s.getWebChromeClient() != null) s.getWebChromeClient().onProgressChanged(w, 100);
            if (c != null) c.onPageFinished(w, url);
        }
    }

    void show() {
        if (stack.isEmpty()) {
            out("(no activity)");
            return;
        }
        Activity a = top().get();
        out("activity: " + a.getClass().getName() + "  title: " + a.getTitle());
        List<View> vs = visible(decor(a), false);
        texts(vs);
        for (View v : vs) {
            if (v instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) v;
                out("list (" + (rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount()) + " rows):");
                for (int k = 0; k < rv.getChildCount(); k++) out("  " + (rv.getChildAdapterPosition(rv.getChildAt(k)) + 1) + ". " + rowText(rv.getChildAt(k)));
            } else if (v instanceof AdapterView) {
                AdapterView<?> lv = (AdapterView<?>) v;
                out("list (" + lv.getCount() + " rows):");
                for (int k = 0; k < lv.getChildCount(); k++) out("  " + (lv.getFirstVisiblePosition() + k + 1) + ". " + rowText(lv.getChildAt(k)));
            } else if (v instanceof WebView) {
                ShadowWebView s = shadowOf((WebView) v);
                Object[] seen = pages.get(v);
                if (seen != null && seen[0] != null) out("web url: " + seen[0]);
                if (s.getLastLoadDataWithBaseURL() != null) html("web content (base " + s.getLastLoadDataWithBaseURL().baseUrl + "):", s.getLastLoadDataWithBaseURL().data);
                else if (s.getLastLoadData() != null) html("web content:", android.net.Uri.decode(s.getLastLoadData().data));
            }
        }
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r != null && r != answered) out("asks for: " + String.join(", ", r.requestedPermissions));
        Menu m = menu(a);
        if (m != null && m.size() > 0) out("menu: " + titles(m));
        for (View v : all(decor(a))) if (v instanceof NavigationView) out("drawer: " + titles(((NavigationView) v).getMenu()));
        for (Dialog d : dialogs()) {
            out("dialog:");
            texts(visible(d.getWindow().getDecorView(), true));
        }
        if (ShadowToast.shownToastCount() > toasts) out("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    void texts(List<View> vs) {
        for (View v : vs) if (!text(v).isEmpty()) out("  " + text(v));
    }

    void html(String label, String h) {
        out(label);
        if (h == null) return;
        String t = h.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
        out("  " + (t.length() > 700 ? t.substring(0, 700) + "..." : t));
        Matcher m = Pattern.compile("href=[\"']([^\"']+)").matcher(h);
        StringBuilder b = new StringBuilder();
        while (m.find()) b.append("  ").append(m.group(1));
        if (b.length() > 0) out("  links:" + b);
    }

    String text(View v) {
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            return "[edit" + (v.getId() == View.NO_ID ? "" : " #" + name(v)) + "] " + e.getText() + (e.getHint() != null ? " (" + e.getHint() + ")" : "");
        }
        if (v instanceof CompoundButton) return (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((TextView) v).getText();
        return v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
    }

    String rowText(View row) {
        StringBuilder b = new StringBuilder();
        for (View v : visible(row, true)) if (!text(v).isEmpty()) b.append(b.length() > 0 ? " | " : "").append(text(v));
        return b.toString();
    }

    String name(View v) {
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { return ""; }
    }

    // Views on screen: visible, only the current page of a ViewPager; lists (unless asked) and the drawer are left out.
    List<View> visible(View root, boolean lists) { List<View> out = new ArrayList<>(); walk(root, out, lists, true); return out; }

    List<View> all(View root) { List<View> out = new ArrayList<>(); walk(root, out, true, false); return out; }

    void walk(View v, List<View> out, boolean lists, boolean shown) {
        if (shown && v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (!(v instanceof ViewGroup) || v instanceof WebView) return;
        if (shown && (v instanceof NavigationView || !lists && (v instanceof RecyclerView || v instanceof AdapterView))) return;
        ViewGroup g = (ViewGroup) v;
        for (int k = 0; k < g.getChildCount(); k++) {
            View c = g.getChildAt(k);
            if (!shown || !(g instanceof ViewPager) || g.getWidth() == 0 || ((ViewPager.LayoutParams) c.getLayoutParams()).isDecor
                    || c.getLeft() == g.getScrollX()) walk(c, out, lists, shown);
        }
    }

    <T> T first(List<View> vs, Class<T> c) {
        for (View v : vs) if (c.isInstance(v)) return c.cast(v);
        throw new Miss("no " + c.getSimpleName() + " on screen");
    }

    WebView web() { return first(visible(decor(top().get()), false), WebView.class); }

    // Showing dialogs of the current activity, newest first.
    List<Dialog> dialogs() {
        List<Dialog> r = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && (!(c instanceof Activity) || c == top().get())) r.add(0, d);
        }
        return r;
    }

    List<View> roots() {
        List<View> r = new ArrayList<>();
        for (Dialog d : dialogs()) r.add(d.getWindow().getDecorView());
        r.add(decor(top().get()));
        return r;
    }

    View byId(String name) {
        int id = 0;
        for (String p : new String[] {app.getPackageName(), "com.lasm.android", "android"}) if (id == 0) id = app.getResources().getIdentifier(name, "id", p);
        // A view on screen first, such as the current page's of a ViewPager.
        for (View root : roots()) for (View v : visible(root, true)) if (id != 0 && v.getId() == id) return v;
        for (View root : roots()) if (id != 0 && root.findViewById(id) != null) return root.findViewById(id);
        throw new Miss("no #" + name + " on screen");
    }

    // Taps the first view showing the label, preferring clickable ones, else the menu item with that title.
    void tap(String label) {
        for (boolean any : new boolean[] {false, true}) {
            for (View root : roots()) {
                for (View v : visible(root, true)) {
                    CharSequence t = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
                    if (t != null && label.equalsIgnoreCase(t.toString().trim()) && (any || v.isClickable())) {
                        click(v);
                        return;
                    }
                }
            }
        }
        Menu m = menu(top().get());
        invoke(m, item(m, label));
    }

    // Clicks the view or its clickable parent; a list row is clicked as its list does (a real tap for a RecyclerView row without a listener).
    void click(View v) {
        // Most taps go through performClick, so an OnTouchListener or pressed state that a phone's
        // finger would reach is skipped; only a RecyclerView row without its own click listener
        // gets touch events.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getParent() instanceof RecyclerView && !p.hasOnClickListeners()) {
                long t = SystemClock.uptimeMillis();
                float x = p.getX() + p.getWidth() / 2f, y = p.getY() + p.getHeight() / 2f;
                ((View) p.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                ((View) p.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> lv = (AdapterView<?>) p.getParent();
                int pos = lv.getPositionForView(p);
                lv.performItemClick(p, pos, lv.getItemIdAtPosition(pos));
                return;
            }
            if (p.hasOnClickListeners() || p.isClickable()) {
                // A phone ignores a tap on a disabled view silently; here it is reported.
                if (!p.isEnabled()) throw new Miss((v instanceof TextView ? ((TextView) v).getText() : "#" + name(v)) + " is disabled");
                p.performClick();
                return;
            }
        }
        v.performClick();
    }

    View list() {
        for (View v : visible(decor(top().get()), false)) if (v instanceof RecyclerView || v instanceof AdapterView) return v;
        throw new Miss("no list on screen");
    }

    void row(int n) throws Exception {
        View l = list();
        View c;
        if (l instanceof RecyclerView) {
            ((RecyclerView) l).scrollToPosition(n - 1);
            step();
            RecyclerView.ViewHolder h = ((RecyclerView) l).findViewHolderForAdapterPosition(n - 1);
            c = h == null ? null : h.itemView;
        } else {
            ((AdapterView<?>) l).setSelection(n - 1);
            step();
            c = ((AdapterView<?>) l).getChildAt(n - 1 - ((AdapterView<?>) l).getFirstVisiblePosition());
        }
        if (c == null) throw new Miss("no row " + n);
        click(c);
    }

    // A thumb touches the list on screen y0 below its top, drags it by dy (down to pull to refresh, up to scroll) and lets go.
    void drag(View l, float y0, float dy) {
        int[] at = new int[2];
        l.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int k = 0; k <= 10; k++) {
            int act = k == 0 ? MotionEvent.ACTION_DOWN : k == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            decor(top().get()).dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, act, at[0] + l.getWidth() / 2f, at[1] + y0 + k * dy / 10, 0));
        }
    }

    // Two quick taps on the middle of the view, as touch events.
    void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        for (int k = 0; k < 4; k++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t + k / 2 * 120, t + k * 60, k % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        }
    }

    // Types into #<id>, or without an id into the field with focus, else the only text field on the top window.
    void type(String arg) {
        String[] p = arg.split("\\s+", 2);
        if (p[0].startsWith("#")) {
            typed = (TextView) byId(p[0].substring(1));
            arg = p.length > 1 ? p[1] : "";
        } else {
            View root = roots().get(0);
            List<View> fields = new ArrayList<>();
            for (View v : visible(root, true)) if (v instanceof EditText) fields.add(v);
            if (root.findFocus() instanceof EditText) fields = Collections.singletonList(root.findFocus());
            if (fields.size() != 1) throw new Miss(fields.size() + " text fields on screen: name one with #<id>");
            typed = (TextView) fields.get(0);
        }
        // The text replaces the field's content in one change, so a TextWatcher sees a single edit
        // where typing on a phone adds one character at a time.
        typed.setText(arg);
    }

    // The user's answer to the screen's last permission request, handed to the activity as a phone does.
    void answer(Activity a, boolean grant) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null || r == answered) throw new Miss("no permission request");
        answered = r;
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app).grantPermissions(r.requestedPermissions);
        // The activity is neither paused nor resumed around the answer, as it is on a phone, where
        // the request opens a screen of its own.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    // A long press on the image in the web view on screen: the view's hit test names it and its long-click listener runs.
    void longpress(String url) {
        WebView w = web();
        View.OnLongClickListener l = shadowOf(w).getOnLongClickListener();
        if (l == null) throw new Miss("the web view takes no long press");
        // The hit test names an image at the given url whatever lies under it; a phone's comes
        // from the page at the finger.
        shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        l.onLongClick(w);
    }

    // The phone's download manager fetches each queued download into its destination, marks it done and broadcasts that.
    boolean downloads() {
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        boolean any = false;
        // Each download is fetched whole within one tick, so the app never finds it pending or
        // running, as it can on a phone.
        for (DownloadManager.Request r; (r = dm.getRequest(downloads)) != null; any = true) {
            ShadowDownloadManager.ShadowRequest s = shadowOf(r);
            downloads++;
            File f = new File(s.getDestination().getPath());
            try (InputStream in = new java.net.URL(s.getUri().toString()).openStream()) {
                f.getParentFile().mkdirs();
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                s.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                out("download: " + s.getUri() + " -> " + f + " (" + f.length() + " bytes)");
            } catch (IOException e) {
                s.setStatus(DownloadManager.STATUS_FAILED);
                out("download: " + s.getUri() + " failed: " + e);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, s.getId()));
        }
        return any;
    }

    // The phone's connection, as the app reads it from ConnectivityManager; while offline the site drops each request.
    void online(boolean on) {
        // No connectivity broadcast or network callback follows, so only code that reads the
        // network info afterwards sees the change, unlike on a phone.
        shadowOf(((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()).setConnectionStatus(on);
        site.offline = !on;
    }

    void back() {
        List<Dialog> ds = dialogs();
        // The activity gets onBackPressed directly, so an onKeyDown or dispatchKeyEvent override
        // that a phone's back key would reach is skipped.
        if (ds.isEmpty()) top().get().onBackPressed();
        for (int k : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) if (!ds.isEmpty()) ds.get(0).dispatchKeyEvent(new KeyEvent(k, KeyEvent.KEYCODE_BACK));
    }

    // The toolbar's menu, or the options menu when no toolbar has one.
    Menu menu(Activity a) {
        for (View v : all(decor(a))) if (v instanceof Toolbar && ((Toolbar) v).getMenu().size() > 0) return ((Toolbar) v).getMenu();
        return shadowOf(a).getOptionsMenu();
    }

    String titles(Menu m) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < m.size(); k++) if (m.getItem(k).isVisible()) b.append(b.length() > 0 ? " | " : "").append(m.getItem(k).getTitle());
        return b.toString();
    }

    MenuItem item(Menu m, String title) {
        for (int k = 0; m != null && k < m.size(); k++) {
            if (m.getItem(k).isVisible() && title.equalsIgnoreCase(String.valueOf(m.getItem(k).getTitle()))) return m.getItem(k);
        }
        throw new Miss("nothing on screen or in the menu shows \"" + title + "\"");
    }

    void invoke(Menu m, MenuItem it) {
        // An item that the toolbar shows as its own view, other than one that expands, is tapped there, as the user taps it.
        if (it.getActionView() != null && !(it.getActionView() instanceof android.support.v7.view.CollapsibleActionView)) {
            for (View v : all(it.getActionView())) {
                if (v.hasOnClickListeners()) {
                    click(v);
                    return;
                }
            }
        }
        if (m instanceof MenuBuilder) ((MenuBuilder) m).performItemAction(it, 0);
        else m.performIdentifierAction(it.getItemId(), 0);
    }

    void link(WebView w, String url) {
        WebViewClient c = shadowOf(w).getWebViewClient();
        // Only the String form of shouldOverrideUrlLoading is called, so a client that overrides
        // just the WebResourceRequest form, which phones on API 24 and later call, is not asked.
        boolean handled = c != null && c.shouldOverrideUrlLoading(w, url);
        out(handled ? "(the app handles the link)" : "(the web view loads it)");
        if (!handled) w.loadUrl(url);
    }

    void js(String[] p) throws Exception {
        Object o = shadowOf(web()).getJavascriptInterface(p[0]);
        if (o == null) throw new Miss("no javascript interface " + p[0]);
        // Any public method with this name and argument count is called, on the main thread; a
        // phone, for apps targeting API 17 or later, exposes only methods marked
        // @JavascriptInterface and runs them on a web view thread.
        for (Method m : o.getClass().getMethods()) {
            Class<?>[] ts = m.getParameterTypes();
            if (p.length < 2 || !m.getName().equals(p[1]) || ts.length != p.length - 2) continue;
            Object[] args = new Object[ts.length];
            for (int k = 0; k < ts.length; k++) {
                String s = p[k + 2];
                Class<?> t = ts[k];
                args[k] = t == int.class || t == Integer.class ? Integer.valueOf(s) : t == long.class || t == Long.class ? Long.valueOf(s)
                        : t == boolean.class || t == Boolean.class ? Boolean.valueOf(s) : t == float.class || t == Float.class ? Float.valueOf(s)
                        : t == double.class || t == Double.class ? (Object) Double.valueOf(s) : s;
            }
            m.setAccessible(true);
            Object r = m.invoke(o, args);
            if (m.getReturnType() != void.class) out("returned: " + r);
            return;
        }
        throw new Miss("no such method on " + p[0]);
    }

    NotificationManager notifications() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    // A push message as the phone delivers it: an ordered broadcast, then the started IntentService's work on its own thread.
    void push(String arg) throws Exception {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        Matcher m = Pattern.compile("(\\S+?)=(\"[^\"]*\"|\\S*)").matcher(arg);
        while (m.find()) i.putExtra(m.group(1), m.group(2).replace("\"", ""));
        app.sendOrderedBroadcast(i, null);
        step();
        final Intent s = shadowOf(app).getNextStartedService();
        if (s == null) throw new Miss("no service started");
        final Service svc = Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s).create().get();
        final Method h = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        h.setAccessible(true);
        final Throwable[] err = new Throwable[1];
        // onHandleIntent is called straight on a new thread, so the service's onStartCommand and
        // onStart never run, and it is not destroyed afterwards as it would be on a phone once its
        // work is done.
        Thread t = new Thread(() -> {
            try {
                h.invoke(svc, s);
            } catch (Throwable e) {
                err[0] = e;
            }
        });
        t.start();
        while (t.isAlive()) step();
        if (err[0] != null) throw new RuntimeException(err[0]);
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            out("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    void shake() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        if (shadowOf(sm).getListeners().isEmpty()) out("(nothing listens to the accelerometer)");
        // One reading of 30 m/s² on each axis, where a phone sends a steady stream, so a listener
        // that waits for several readings in a row gets only one.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {30f, 30f, 30f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    // Draws a frame of the window as the phone does, at the time of the tick, which moves on scrolls and view animations.
    Bitmap draw(View root) {
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    void shot(Activity a, String file) throws Exception {
        Bitmap b = draw(decor(a));
        File f = new File(file).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        out("wrote " + file + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }
}
