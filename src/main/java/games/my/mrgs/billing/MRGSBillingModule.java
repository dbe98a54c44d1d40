/*
 * Sets up billing when MRGService initialises. It turns on diagnostics, registers itself to handle
 * "BankCheckReceipt" transfer results, gives the MyGames billing its service, and picks the base
 * for the shared BillingWrapper. Later it turns network results into requestFail or requestSuccess
 * calls on the wrapper, which pass them on to the base only if the base implements
 * RequestCallback. onStart forwards activity starts the same way. Integration-check requests are
 * tagged so the backend knows this module is present.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.ValidationResult;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class MRGSBillingModule extends MRGSLifecycleModule
    implements MRGSTransferManager.MRGSTransferManagerDelegate, OnIntegrationInterceptor {

  @Override
  public boolean init(MRGService mrgService, MRGServiceParams serviceParams,
      Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
      Map<String, JSONObject> moduleConfigs) {

    MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class); // init diagnostic
    CoreDiagnostic coreDiagnostic = MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class);
    coreDiagnostic.billingEnabled();

    // These casts assume MRGService, both singletons and the billing wrapper have the concrete
    // types shown. Any other type throws ClassCastException here.
    MRGServiceImpl impl = (MRGServiceImpl) mrgService;
    impl.registerTransferManagerDelegate("BankCheckReceipt", this);

    DelegatingBilling myGames = (DelegatingBilling) MRGSMyGamesBilling.getInstance();
    // Runs on every init, whichever billing becomes the wrapper's base.
    myGames.setBilling(new MyGamesBillingService());

    BillingWrapper billing = (BillingWrapper) MRGSBilling.getInstance();

    String billingSubstitution = serviceParams.getBillingSubstitution();
    // Any non-empty substitution returns early and skips store setup and startConnection. Only
    // "my-games" installs a base. For example, "amazon" leaves the wrapper on whatever base it
    // already has.
    if (MRGSStringUtils.isNotEmpty(billingSubstitution)) {
      if (billingSubstitution.equals(MRGSMyGamesBilling.BILLING_MY_GAMES)) {
        MRGSLog.d("MRGSBilling: Use MRGSMyGames billing as default.");
        billing.setBase(MRGSMyGamesBilling.getInstance());
      }
      return true;
    }

    // A second init keeps the billing installed earlier instead of building a new one.
    if (!billing.isInitialised()) {
      MRGSLog.d("MRGSBilling: use default billing behaviour.");
      Context context = impl.getContext();
      MRGSSamsungBillingParams samsungParams = null;
      // Samsung params passed in code take priority over the "SamsungBilling" config. A missing or
      // disabled config leaves samsungParams null.
      if (moduleParams.containsKey(MRGSSamsungBillingParams.class)) {
        samsungParams = (MRGSSamsungBillingParams) moduleParams.get(MRGSSamsungBillingParams.class);
      } else {
        JSONObject config = moduleConfigs.get("SamsungBilling");
        boolean enabled = config != null && config.optBoolean("enable", false);
        if (enabled) {
          // Defaults to PRODUCTION. A "mode" string is matched exactly against modeName, and
          // unknown values keep the default.
          MRGSSamsungBillingParams.OperationMode mode = MRGSSamsungBillingParams.OperationMode.PRODUCTION;
          String strMode = config.optString("mode");
          if (MRGSStringUtils.isNotEmpty(strMode)) {
            for (MRGSSamsungBillingParams.OperationMode item : MRGSSamsungBillingParams.OperationMode.values()) {
              if (item.modeName.equals(strMode)) {
                mode = item;
                break;
              }
            }
          }
          samsungParams = MRGSSamsungBillingParams.init(mode);
        }
      }
      boolean isNewSettings = false;
      // The latest remote config decides when present. Otherwise new billing is chosen only when
      // the billing version at first run is 2. For example, no config and version 1 gives false.
      MRGSConfig latestConfig = MRGSRemoteConfig.getInstance().getLatestConfig();
      if (latestConfig != null) {
        isNewSettings = latestConfig.isNewBillingAvailable();
      } else if (serviceParams.getBillingVersionAtFirstRun() == 2) {
        isNewSettings = true;
      }
      billing.setBase(BillingFactory.createBilling(
          context, serviceParams, samsungParams, isNewSettings));
      // Must follow setBase so the wrapper forwards the call to the new store billing.
      billing.startConnection();
    } else {
      MRGSLog.d("MRGSBilling: already have an initialized billing: "
          + billing.getBillingName());
    }

    return true;
  }

  @Override
  public void onStart(Activity activity) {
    BillingWrapper billing = (BillingWrapper) MRGSBilling.getInstance();
    billing.onStart();
  }

  @Override
  public String getName() {
    return MRGSModules.BILLING.moduleName;
  }

  @Override
  public String getVersion() {
    return "6.17.2";
  }

  @Override
  public String getBuild() {
    return String.valueOf(11407);
  }

  @Override
  public String getVersionString() {
    // Gives "6.17.2:11407".
    return getVersion() + ":" + getBuild();
  }

  // MRGSTransferManagerDelegate -> begin
  @Override
  public final void uploadFailed(MRGSMap request, String errorText, MRGSMap params) {
    MRGSLog.error("MRGSBillingModule uploadFailed error = " + errorText);
    // Walks request → "params" → "GET" → "action". If any level is missing, the failure is only
    // logged and the billing hears nothing.
    if (request != null) {
      MRGSMap requestParams = (MRGSMap) request.valueForKey("params");
      if (requestParams != null) {
        MRGSMap getParams = (MRGSMap) requestParams.valueForKey("GET");
        if (getParams != null) {
          String action = (String) getParams.valueForKey("action");
          MRGSPayLog.log("uploadFailed", action + " - " + errorText);
          // Every network failure reported here uses code 6
          // (ValidationIsPending_ServerUnreachable).
          int code = MRGSBillingError.ValidationIsPending_ServerUnreachable;
          if (errorText != null) {
            // For example, action "BankCheckReceipt" with error "timeout" becomes "[NetProblem]
            // BankCheckReceipt - timeout". A null error text becomes "... - unknown".
            errorText = "[NetProblem] " + action + " - " + errorText;
          } else {
            errorText = "[NetProblem] " + action + " - unknown";
          }
          BillingWrapper billing = (BillingWrapper) MRGSBilling.getInstance();
          // No transaction id is known here, and the params argument is forwarded rather than the
          // request.
          billing.requestFail(code, errorText, null, params);
        }
      }
    }
  }

  @Override
  public final void uploadFinished(String data, MRGSMap request) {
    MRGSLog.d("MRGSBillingModule uploadFinished");
    MRGSMap messageDetails = MRGSJson.mapWithString(data);
    // Responses that do not parse or have no "action" key are ignored.
    if ((messageDetails != null) && (messageDetails.valueForKey("action") != null)) {
      Boolean statOnly = request.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
      // A missing PAYMENT_STAT_ONLY flag counts as false. When it is true, the response produces
      // no billing callback.
      statOnly = statOnly == null ? false : statOnly;
      if (statOnly) {
        return;
      }
      // The server's "sq" value becomes the transaction id, or "" if absent.
      Object errorText = messageDetails.valueForKey("errorText");
      Object transactionId = messageDetails.valueForKey("sq");
      String trId = transactionId == null ? "" : transactionId.toString();
      BillingWrapper billing = (BillingWrapper) MRGSBilling.getInstance();
      if (errorText != null) {
        // A server-supplied errorText is reported as code 5 (purchase invalid), prefixed with
        // "[SrvAns]".
        billing.requestFail(
            MRGSBillingError.ValidationFailed_PurchaseIsInvalid,
            "[SrvAns]" + errorText.toString(),
            trId,
            request);
      } else {
        try {
          JSONObject json = new JSONObject(data);
          // Without errorText, the whole response is parsed into a ValidationResult. Any exception
          // during parsing or delivery is turned into an InnerError (code 1) carrying the
          // exception message.
          ValidationResult result = new ValidationResult(json, false);
          billing.requestSuccess(result, request);
        } catch (Exception e) {
          billing.requestFail(MRGSBillingError.InnerError, e.getMessage(), trId, request);
        }
      }
    }
  }
  // MRGSTransferManagerDelegate -> end

  @Override
  public void onIntegrationResult(CheckIntegrationResult result) {
    //ignore
  }

  @Override
  public void onInterceptRequest(CheckIntegrationRequest request) {
    // Marks every integration-check request with is_using_mrgs_bank = 1.
    request.addPostParam("is_using_mrgs_bank", 1);
  }
}
