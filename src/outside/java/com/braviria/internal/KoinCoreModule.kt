/*
 * Registers the SDK's core bindings on a given Koin module, pairing each type with a factory
 * object that builds it. Bindings declared with factory produce a new instance on every lookup.
 * Bindings declared with single create one instance on first lookup and share it afterwards. The
 * File, SharedPreferences and Lazy bindings are told apart by qualifiers, so lookups for them must
 * pass the matching qualifier.
 */
package com.braviria.internal

import android.content.SharedPreferences
import java.io.File
import org.koin.core.module.Module

internal object KoinCoreModule : Function1<Module, Unit> {
    override fun invoke(module: Module) {
        module.factory<File>(getFileQualifier(), FileFactory)
        module.factory<SharedPreferences>(getPrefsQualifier(), PrefsFactory)
        // Shares the prefs qualifier with the SharedPreferences binding but binds a different type,
        // so Koin keeps both definitions apart.
        module.factory<Lazy<*>>(getPrefsQualifier(), LazyPrefsFactory)
        // This binding has the same Lazy type as the prefs-qualified one above, so only the
        // qualifier decides which of the two a lookup gets.
        module.factory<Lazy<*>>(getLazyQualifier(), LazyFactory)

        // These shared services each resolve once per Koin context and are reused by every
        // dependent.
        module.single<AnalyticsTracker>(definition = AnalyticsTrackerFactory)
        module.single<RemoteConfig>(definition = RemoteConfigFactory)
        module.single<SessionStore>(definition = SessionStoreFactory)
        module.single<AppStorage>(definition = AppStorageFactory)
        module.single<DeviceInfo>(definition = DeviceInfoFactory)
        module.single<NetworkMonitor>(definition = NetworkMonitorFactory)
        module.single<ConsentManager>(definition = ConsentManagerFactory)
        module.single<AdCounterHolder>(definition = AdCounterHolderFactory)
        module.single<NetworkStatsProvider>(definition = NetworkStatsProviderFactory)

        // Each lookup of the types below builds a fresh instance.
        module.factory<DeviceParamsCollector>(definition = ClientFactory)
        module.factory<PageTracker>(definition = AdapterFactory)
        module.factory<ViewTracker>(definition = ViewTrackerFactory)
        module.factory<EventSender>(definition = EventSenderFactory)
        module.factory<HeaderProvider>(definition = HeaderProviderFactory)

        module.single<SharedEventsStore>(definition = SharedEventsStoreFactory)
        module.single<PlaceholderHolder>(definition = PlaceholderHolderFactory)
        module.single<SessionSettings>(definition = SessionSettingsFactory)
        module.factory<GaidProvider>(definition = GaidProviderFactory)
        module.factory<ContextHolder>(definition = ContextHolderFactory)
        module.factory<AfidProvider>(definition = AfidProviderFactory)
        module.factory<AsidProvider>(definition = AsidProviderFactory)
        module.factory<OdidProvider>(definition = OdidProviderFactory)
        module.factory<DeviceIdProvider>(definition = DeviceIdProviderFactory)
        module.single<IdProviders>(definition = IdProvidersFactory)
    }
}
