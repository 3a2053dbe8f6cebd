// Stand-in for the Paper API, which no reachable registry serves: only what the plug-ins and bStats call.
package io.papermc.paper.plugin.bootstrap;

public interface PluginBootstrap {
    void bootstrap(BootstrapContext context);
}
