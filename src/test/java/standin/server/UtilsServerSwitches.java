package standin.server;

/**
 * For the Utils job tests: lets a test make a flag server or an app endpoint answer otherwise for
 * a while (Router.on replaces an endpoint), then puts the stand-in's own endpoints back.
 */
public final class UtilsServerSwitches {
    private UtilsServerSwitches() {
    }

    public static Router router(int port) {
        return StandInServers.router("switched", port);
    }

    public static void restoreFlagServers() {
        SideServers.flag(router(StandInServers.FLAG));
        SideServers.flag(router(StandInServers.FLAG_FIRST_SPARE));
        SideServers.flag(router(StandInServers.FLAG_SECOND_SPARE));
    }

    public static void restoreProfileArea() {
        ProfileArea.install(router(StandInServers.API));
    }
}
