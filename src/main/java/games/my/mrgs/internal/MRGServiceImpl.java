/*
 * Process-wide singleton that starts the SDK once and then follows the activity lifecycle. start
 * keeps the application context, initialises MRGSApplication and registers itself for lifecycle
 * callbacks. It then creates by reflection each MRGSModules entry whose class is present, and only
 * after that marks itself initialized and triggers the remote config fetch and the integration
 * check. Lifecycle callbacks keep a weak reference to the latest activity and count started
 * activities, forwarding onAppStart once and onStart each time to the loaded modules. It also
 * holds the action-to-delegate map that MRGSTransferManager reads.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.IntegrationCheckSender;
import games.my.mrgs.internal.utils.Preconditions;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The service: started once, it loads the modules and follows the app's activities.
 */
public final class MRGServiceImpl extends MRGService implements Application.ActivityLifecycleCallbacks {

    private static final MRGServiceImpl INSTANCE = new MRGServiceImpl();

    /**
     * Filled only by loadModules during start; callers get copies from getModules.
     */
    private final List<MRGSLifecycleModule> modules = new ArrayList<>();
    private final MRGSHost host = new MRGSHost();
    /**
     * Concurrent because lookups run on MRGSTransferManager's sender thread while registration may
     * come from any caller thread.
     */
    private final Map<String, MRGSTransferManager.MRGSTransferManagerDelegate> transferManagerDelegates = new ConcurrentHashMap<>();
    private volatile Context context;
    private volatile boolean initialized;
    /**
     * Weak so that this process-long singleton does not keep a finished activity in memory.
     */
    private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Guarded by this object's lock. appStarted is never reset, so onAppStart fires only for the
     * first activity start in the life of the process.
     */
    private int startedActivities;
    private boolean appStarted;

    private MRGServiceImpl() {
    }

    @NonNull
    public static MRGServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Starts the service once; a second start is logged and ignored. */
    public synchronized void start(Context context, MRGServiceParams params, MRGSModuleParams... moduleParams) {
        Preconditions.checkNotNull(context, "Context cannot be null.");
        Preconditions.checkNotNull(params, "MRGServiceParams cannot be null.");
        if (initialized) {
            MRGSLog.warning("MRGService is already initialized");
            return;
        }
        // Keeping the application context rather than the argument avoids retaining an activity
        // passed in.
        this.context = context.getApplicationContext();
        MRGSLog.setDebuggable(params.isDebuggable());
        MRGSApplication.getInstance().init(this.context, params);
        // Only an Application can register lifecycle callbacks. With any other context, activity
        // tracking rests on the activity passed here.
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(this);
        }
        if (context instanceof Activity) {
            currentActivity = new WeakReference<>((Activity) context);
        }
        loadModules(params, moduleParams);
        // Set only after every module has been loaded, so isInitialized returning true means the
        // module list is complete.
        initialized = true;
        MRGSRemoteConfig.getInstance().fetch();
        IntegrationCheckSender.send(getModules());
        MRGSLog.d("MRGService initialized with modules " + modules.size());
    }

    private void loadModules(MRGServiceParams params, MRGSModuleParams[] givenParams) {
        final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams = new HashMap<>();
        for (MRGSModuleParams item : givenParams) {
            // Keyed by concrete class, so if two params share a class the later one wins.
            moduleParams.put(item.getClass(), item);
        }
        final MRGSConfig latestConfig = MRGSRemoteConfig.getInstance().getLatestConfig();
        // With no cached config, modules receive an empty map.
        final Map<String, JSONObject> moduleConfigs = latestConfig == null ? new HashMap<>() : latestConfig.getModuleConfigs();
        for (MRGSModules item : MRGSModules.values()) {
            final MRGSLifecycleModule module;
            try {
                // Needs a no-arg constructor, which may be private. A class missing from the app
                // is skipped silently; any other failure is logged and skipped.
                final Constructor<?> constructor = Class.forName(item.className).getDeclaredConstructor();
                constructor.setAccessible(true);
                module = (MRGSLifecycleModule) constructor.newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (Exception e) {
                MRGSLog.error("MRGService couldn't create module " + item.moduleName, e);
                continue;
            }
            // Only modules whose init returns true are kept and receive lifecycle events.
            if (module.init(this, params, moduleParams, moduleConfigs)) {
                modules.add(module);
                MRGSLog.d("MRGService module started: " + module.getName() + " " + module.getVersionString());
            }
        }
    }

    /** The modules that started. */
    public List<MRGSLifecycleModule> getModules() {
        // Returns a copy, so a caller's changes never reach the module list used by the lifecycle
        // callbacks.
        return new ArrayList<>(modules);
    }

    public MRGSHost getHost() {
        return host;
    }

    /** The delegate gets the server's replies to requests with this GET.action. */
    public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        // A later registration for the same action replaces the earlier one. A null action or
        // delegate throws, as ConcurrentHashMap does.
        transferManagerDelegates.put(action, delegate);
    }

    @Nullable
    MRGSTransferManager.MRGSTransferManagerDelegate getTransferManagerDelegate(String action) {
        return transferManagerDelegates.get(action);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    public Context getContext() {
        return context;
    }

    @Nullable
    @Override
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public synchronized boolean isAppActive() {
        // True while at least one activity sits between onActivityStarted and onActivityStopped.
        return startedActivities > 0;
    }

    /** The AppsFlyer id when the app has AppsFlyer, else null. */
    @Nullable
    public String getAppsFlyerId() {
        // Reflection keeps the library optional. The result is null if the class is missing, if
        // getInstance yields null, or if the call fails.
        if (!MRGSReflection.isClassExists("com.appsflyer.AppsFlyerLib")) {
            return null;
        }
        final Object lib = MRGSReflection.invokeStaticMethodWithResult("com.appsflyer.AppsFlyerLib", "getInstance", new Class<?>[0]);
        try {
            return lib == null ? null : (String) lib.getClass().getMethod("getAppsFlyerUID", Context.class).invoke(lib, context);
        } catch (Exception e) {
            MRGSLog.error("MRGService couldn't read the AppsFlyer id", e);
            return null;
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        final boolean first;
        // The count and flag change under the lock, but modules are called outside it so their
        // code cannot hold up isAppActive.
        synchronized (this) {
            startedActivities++;
            first = !appStarted;
            appStarted = true;
        }
        currentActivity = new WeakReference<>(activity);
        // On the first start, each module gets onAppStart before its onStart.
        for (MRGSLifecycleModule module : getModules()) {
            if (first) {
                module.onAppStart(activity);
            }
            module.onStart(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public synchronized void onActivityStopped(@NonNull Activity activity) {
        // Clamped at zero: an activity already started before registration triggers a stop with no
        // matching start, and that would otherwise push the count to -1.
        startedActivities = Math.max(0, startedActivities - 1);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Cleared only when the destroyed activity is the current one; destroying any other
        // activity leaves the reference as it is.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
