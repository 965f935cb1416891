package app.di;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import persistence.Config;
import persistence.ConfigFactory;
import persistence.ConfigSource;
import persistence.DatabaseCallbacks;
import persistence.DatabaseFactory;
import persistence.DatabaseMigrations;
import persistence.StorageModule;
import persistence.TokenModule;

import repository.CacheModule;
import repository.NetworkModule;
import repository.Repository;
import repository.RepositoryFactory;

import service.HttpClient;
import service.ImageLoader;
import service.Notifier;
import service.NotifierFactory;
import service.Presenter;
import service.PresenterFactory;

import store.ClientModule;
import store.DataStoreModule;

import threading.SchedulersModule;
import threading.ThreadingModule;

/**
 * Hand-built dependency graph. Every provider is created once in initialize, and config() and
 * chatService() only read from the stored providers.
 */
final class AppComponent extends Component {

    private Provider<Context> contextProvider;
    private Provider clientProvider;
    private Provider<String> tokenProvider;
    private Provider<Executor> executorProvider;
    private Provider dataStoreProvider;
    private Provider<Config> configProvider;
    private Provider databaseProvider;


    private Provider<HttpClient> httpClientProvider;
    private Provider<ImageLoader> loaderProvider;
    private Provider<Repository> repositoryProvider;
    private Provider<Notifier> notifierProvider;
    private Provider<Presenter> presenterProvider;

    private Provider<ChatService> serviceProvider;

    private AppComponent(Context context) {
        initialize(context);
    }

    /**
     * Order matters: each provider is built before anything it is passed into. For example,
     * configProvider needs databaseProvider and tokenProvider, and serviceProvider needs the
     * repository, notifier and presenter providers.
     */
    private void initialize(Context context) {
        this.contextProvider = InstanceFactory.create(context);

        clientProvider = ClientModule.create(contextProvider, ThreadingModule.create(), SchedulersModule.create());
        // Wrapped with DoubleCheck.provider, as are the token, config, executor and service providers; the
        // other providers are stored as returned.
        dataStoreProvider = DoubleCheck.provider(DataStoreModule.create(contextProvider, clientProvider));

        databaseProvider = DatabaseFactory.create(contextProvider, DatabaseCallbacks.create(), DatabaseMigrations.create());
        tokenProvider = DoubleCheck.provider(TokenModule.create(contextProvider));
        configProvider = DoubleCheck.provider(ConfigFactory.create(ThreadingModule.create(), SchedulersModule.create(),
                StorageModule.create(), databaseProvider, tokenProvider));

        executorProvider = DoubleCheck.provider(ExecutorModule.provideExecutor());

        loaderProvider = CacheModule.create(ThreadingModule.create());
        // configProvider is cast to the raw Provider type wherever a consumer declares a different
        // element type. The same provider fills several parameter slots below.
        httpClientProvider = NetworkModule.create(contextProvider, (Provider) configProvider, loaderProvider, SchedulersModule.create());

        // configProvider is passed into two separate slots of this factory.
        repositoryProvider = RepositoryFactory.create(executorProvider, dataStoreProvider, httpClientProvider, (Provider) configProvider, (Provider) configProvider);
        notifierProvider = NotifierFactory.create(contextProvider,
                                                  dataStoreProvider, (Provider) configProvider, httpClientProvider, executorProvider, (Provider) configProvider, ThreadingModule.create(), SchedulersModule.create(), (Provider) configProvider);

        presenterProvider = PresenterFactory.create(executorProvider, (Provider) configProvider, httpClientProvider, (Provider) configProvider);

        serviceProvider = DoubleCheck.provider(ChatServiceFactory.create(ThreadingModule.create(), SchedulersModule.create(), (Provider) repositoryProvider, notifierProvider, presenterProvider));
    }

    @Override
    ConfigSource config() {
        return configProvider.get();
    }

    @Override
    ChatService chatService() {
        return serviceProvider.get();
    }

    public static Component.Builder builder() {
        return new AppComponent.Builder();
    }

    private static final class Builder implements Component.Builder {

        private Context context;

        @Override
        public Builder setContext(Context context) {
            // The context goes through Preconditions.checkNotNull before it is stored.
            this.context = Preconditions.checkNotNull(context);
            return this;
        }

        @Override
        public Component build() {
            // build() passes the context to checkBuilderRequirement with Context.class before constructing. The
            // constructor is private, so this is the only way to create the component.
            Preconditions.checkBuilderRequirement(context, Context.class);
            return new AppComponent(context);
        }
    }
}
