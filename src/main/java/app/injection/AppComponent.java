package app.injection;

import android.content.Context;

import core.AppModule;

import histogram.Configuration;

// application component: Constructs the graph and provides types to Injectors.
public interface AppComponent {

    /**
     * Builder must receive both the module and the context before build() is called.
     */
    interface AppComponentBuilder {
        AppComponent build();

        AppComponentBuilder setModule(AppModule module);

        AppComponentBuilder setContext(Context context);

    }

    /**
     * Entry point for creating child components that share this graph.
     */
    ChildComponent.Builder getSubcomponentBuilder();

    Configuration getConfiguration();
}
