// Stand-in for the Paper API, which no reachable registry serves: only what the plug-ins and bStats call.
package io.papermc.paper.plugin.bootstrap;

import org.slf4j.Logger;

public interface BootstrapContext {
    Logger getLogger();
}
