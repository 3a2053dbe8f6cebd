// Stand-in for the Paper API, which no reachable registry serves: only what the plug-ins and bStats call.
package io.papermc.paper;

/** Reports Minecraft 1.21.11, or the version that the system property standin.minecraftVersion names. */
public interface ServerBuildInfo {
    static ServerBuildInfo buildInfo() {
        return () -> System.getProperty("standin.minecraftVersion", "1.21.11");
    }

    String minecraftVersionId();
}
