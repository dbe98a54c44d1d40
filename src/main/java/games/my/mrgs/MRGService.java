package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;

/**
 * The SDK's entry point: a host app starts it once with {@link #service(Context, MRGServiceParams)}.
 */
public abstract class MRGService {

    /** The service; it answers before {@link #service} too, then not initialized. */
    @NonNull
    public static MRGService getInstance() {
        return MRGServiceImpl.getInstance();
    }

    /** Starts the service and the modules it finds; later calls keep the first service. */
    public static void service(@NonNull Context context, @NonNull MRGServiceParams params) {
        service(context, params, new MRGSModuleParams[0]);
    }

    /** As above, handing each module's init the module params, keyed by their class. */
    public static void service(@NonNull Context context, @NonNull MRGServiceParams params, @NonNull MRGSModuleParams... moduleParams) {
        MRGServiceImpl.getInstance().start(context, params, moduleParams);
    }

    /** The application context the service was started with. */
    public static Context getAppContext() {
        return MRGServiceImpl.getInstance().getContext();
    }

    public abstract boolean isInitialized();

    @Nullable
    public abstract Activity getCurrentActivity();

    public abstract boolean isAppActive();
}
