// Stand-in for the Paper API, which no reachable registry serves: only what the plug-ins and bStats call.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();
}
