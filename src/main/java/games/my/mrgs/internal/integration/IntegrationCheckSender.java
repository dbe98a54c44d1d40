/*
 * Builds the integration check POST and hands the outcome back to the modules that shaped it. Each
 * diagnostic made so far through MRGSIntegrationCheck.getDiagnosticInfo becomes a nested map of
 * its getter values, interceptors then add their params, and MRGSJson writes the whole map as the
 * JSON body. Both callbacks deliver to the interceptor list gathered during that pass.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends the integration check once the modules are up: what each diagnostic recorded (its
 * is/get values, under its class name), then the params that each intercepting module adds. The
 * interceptors receive the result.
 */
public final class IntegrationCheckSender {

    private IntegrationCheckSender() {
    }

    public static void send(@NonNull List<?> modules) {
        final CheckIntegrationRequest request = new CheckIntegrationRequest();
        for (Map.Entry<Class<?>, Object> diagnostic : MRGSIntegrationCheck.diagnostics().entrySet()) {
            // For example, once billingEnabled() has been called, CoreDiagnostic is sent as
            // "CoreDiagnostic" with the value {billingEnabled=true}, since its isBillingEnabled is
            // the only method describe keeps.
            request.addPostParam(diagnostic.getKey().getSimpleName(), describe(diagnostic.getValue()));
        }
        final List<OnIntegrationInterceptor> interceptors = new ArrayList<>();
        // Modules that aren't interceptors are passed over. Interceptors are asked in list order,
        // after all diagnostics are in.
        for (Object module : modules) {
            if (module instanceof OnIntegrationInterceptor) {
                // Kept so the result goes back to exactly the modules that were asked for params.
                interceptors.add((OnIntegrationInterceptor) module);
                ((OnIntegrationInterceptor) module).onInterceptRequest(request);
            }
        }
        final String url = MRGServiceImpl.getInstance().getHost().checkIntegration(MRGSApplication.getInstance().getAppId());
        final HttpRequest httpRequest = new HttpRequest.Builder()
                .url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, MRGSJson.stringWithMap(request.getPostParams())))
                .build();
        TransferManager.requestAsync(httpRequest, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                MRGSLog.error("Integration check couldn't be sent", e);
                // A failed transfer still reaches every interceptor, as an unsuccessful result
                // with no body.
                deliver(interceptors, new CheckIntegrationResult(false, null));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull HttpResponse response) {
                // The body is passed on whatever the status; only the flag comes from
                // isSuccessful.
                deliver(interceptors, new CheckIntegrationResult(response.isSuccessful(), response.body()));
            }
        });
    }

    private static void deliver(List<OnIntegrationInterceptor> interceptors, CheckIntegrationResult result) {
        MRGSLog.d("Integration check: " + result);
        for (OnIntegrationInterceptor interceptor : interceptors) {
            interceptor.onIntegrationResult(result);
        }
    }

    /** The diagnostic's public no-argument is/get values, named without the prefix. */
    private static MRGSMap describe(Object diagnostic) {
        final MRGSMap values = new MRGSMap();
        // getMethods also lists inherited public methods, so those declared by Object are filtered
        // out below.
        for (Method method : diagnostic.getClass().getMethods()) {
            final String name = method.getName();
            // "isBillingEnabled" gives 2, "getCount" gives 3 and "billingEnabled" gives 0, since
            // "is" is tested first.
            final int prefix = name.startsWith("is") ? 2 : name.startsWith("get") ? 3 : 0;
            if (prefix == 0 || name.length() == prefix || method.getParameterCount() != 0
                    || Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) {
                continue;
            }
            try {
                // The letter after the prefix is lowercased, so "isBillingEnabled" yields 'b' +
                // "illingEnabled", which is the key "billingEnabled".
                values.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), method.invoke(diagnostic));
            } catch (Exception e) {
                // A getter that throws is logged and left out, and the other values are still
                // sent.
                MRGSLog.error("Integration check couldn't read " + name, e);
            }
        }
        return values;
    }
}
