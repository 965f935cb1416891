package app.di;

import android.content.Context;

import java.util.concurrent.Executor;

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

    private n2.a_2<Context> contextProvider;
    private n2.a_2 clientProvider;
    private n2.a_2<String> tokenProvider;
    private n2.a_2<Executor> executorProvider;
    private n2.a_2 repositoryProvider;
    private n2.a_2<Config> configProvider;
    private n2.a_2 databaseProvider;


    private n2.a_2<HttpClient> sessionProvider;
    private n2.a_2<ImageLoader> loaderProvider;
    private n2.a_2<Repository> dispatcherProvider;
    private n2.a_2<Notifier> notifierProvider;
    private n2.a_2<Presenter> presenterProvider;

    private n2.a_2<ChatService> serviceProvider;

    private AppComponent(Context context) {
        initialize(context);
    }

    /**
     * Order matters: each provider is built before anything it is passed into. For example,
     * configProvider needs databaseProvider and tokenProvider, and serviceProvider needs the
     * dispatcher, notifier and presenter providers.
     */
    private void initialize(Context context) {
        this.contextProvider = n1.c_2.a(context);

        clientProvider = ClientModule.create(contextProvider, ThreadingModule.create(), SchedulersModule.create());
        // Wrapped with n1.a_2.a, as are the token, config, executor and service providers; the
        // other providers are stored as returned.
        repositoryProvider = n1.a_2.a(DataStoreModule.create(contextProvider, clientProvider));

        databaseProvider = DatabaseFactory.create(contextProvider, DatabaseCallbacks.create(), DatabaseMigrations.create());
        tokenProvider = n1.a_2.a(TokenModule.create(contextProvider));
        configProvider = n1.a_2.a(ConfigFactory.create(ThreadingModule.create(), SchedulersModule.create(),
                StorageModule.create(), databaseProvider, tokenProvider));

        executorProvider = n1.a_2.a(ExecutorModule.provideExecutor());

        loaderProvider = CacheModule.create(ThreadingModule.create());
        // configProvider is cast to the raw n2.a_2 type wherever a consumer declares a different
        // element type. The same provider fills several parameter slots below.
        sessionProvider = NetworkModule.create(contextProvider, (n2.a_2) configProvider, loaderProvider, SchedulersModule.create());

        // configProvider is passed into two separate slots of this factory.
        dispatcherProvider = RepositoryFactory.create(executorProvider, repositoryProvider, sessionProvider, (n2.a_2) configProvider, (n2.a_2) configProvider);
        notifierProvider = NotifierFactory.create(contextProvider,
                                                  repositoryProvider, (n2.a_2) configProvider, sessionProvider, executorProvider, (n2.a_2) configProvider, ThreadingModule.create(), SchedulersModule.create(), (n2.a_2) configProvider);

        presenterProvider = PresenterFactory.create(executorProvider, (n2.a_2) configProvider, sessionProvider, (n2.a_2) configProvider);

        serviceProvider = n1.a_2.a(ChatServiceFactory.create(ThreadingModule.create(), SchedulersModule.create(), (n2.a_2) dispatcherProvider, notifierProvider, presenterProvider));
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
            // The context goes through n1.d_2.b before it is stored.
            this.context = n1.d_2.b(context);
            return this;
        }

        @Override
        public Component build() {
            // build() passes the context to n1.d_2.a with Context.class before constructing. The
            // constructor is private, so this is the only way to create the component.
            n1.d_2.a(context, Context.class);
            return new AppComponent(context);
        }
    }
}
