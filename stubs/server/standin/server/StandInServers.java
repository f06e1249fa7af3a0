package standin.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the app's servers, which cannot be had: the app server, the flag servers, the
 * version/download, avatar/resource, log and analytics servers (and, through KeyServers, the key
 * server and licence server). One HTTP server per domain on 127.0.0.1, each with a Router of the
 * endpoints of that domain; the endpoints of the app server come from one class per area. State
 * lives in memory (State) and is built by the app's own calls; fixed data comes from data.json.
 * The wire format is that of net.soldevel.Utils.PostAPI with R.bool.enable_crypto false.
 */
public final class StandInServers {
    public static final int API = 18080;
    public static final int FLAG = 18081;
    public static final int FLAG_FIRST_SPARE = 18082;
    public static final int FLAG_SECOND_SPARE = 18083;
    public static final int KEY = 18084;
    public static final int KEY_PROXY = 18085;
    public static final int CUSTOM_PROXY = 18086;
    public static final int LICENSE = 18087;
    public static final int VERSION = 18088;
    public static final int DOWNLOAD = 18089;
    public static final int CUSTOMER_SERVICE = 18090;
    public static final int AVATAR = 18091;
    public static final int LOG = 18092;
    public static final int ANALYTICS = 18093;
    public static final int OFFICIAL = 18094;
    public static final int LIVENESS_VENDOR = 18097;

    private static final List<HttpServer> servers = new ArrayList<>();
    private static final List<Router> routers = new ArrayList<>();

    private StandInServers() {
    }

    /** Starts every stand-in server with fresh state. */
    public static synchronized void start() {
        if (!servers.isEmpty()) {
            return;
        }
        State.reset();
        State.get();
        Router app = router("app", API);
        AccountArea.install(app);
        ProfileArea.install(app);
        OrderArea.install(app);
        ReceiveArea.install(app);
        WalletArea.install(app);
        QrArea.install(app);
        CouponArea.install(app);
        MessageArea.install(app);
        RebateArea.install(app);
        YueBaoArea.install(app);

        SideServers.flag(router("flag", FLAG));
        SideServers.flag(router("flag-spare-1", FLAG_FIRST_SPARE));
        SideServers.flag(router("flag-spare-2", FLAG_SECOND_SPARE));
        SideServers.version(router("version", VERSION));
        SideServers.version(router("download", DOWNLOAD));
        SideServers.analytics(router("analytics", ANALYTICS));
        SideServers.log(router("log", LOG));
        SideServers.avatar(router("avatar", AVATAR));
        // Customer service :18090 (HTTP and the chat WebSocket on one port), liveness vendor :18097.
        CustomerServiceArea.install(app, CustomerServiceServer.start(CUSTOMER_SERVICE));
        LivenessVendor.install(router("liveness-vendor", LIVENESS_VENDOR));

        for (int i = 0; i < routers.size(); i++) {
            servers.get(i).start();
        }
        // Key server :18084, key secure proxy :18085, licence server :18087.
        standin.server.keyserver.KeyServers.start();
    }

    /** The router of the server on this port, created (not yet started) if there is none. */
    public static synchronized Router router(String name, int port) {
        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).getAddress().getPort() == port) {
                return routers.get(i);
            }
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            Router router = new Router(name + ":" + port);
            server.createContext("/", router);
            servers.add(server);
            routers.add(router);
            return router;
        } catch (IOException e) {
            throw new IllegalStateException("port " + port + " is taken", e);
        }
    }

    public static synchronized void stop() {
        standin.server.keyserver.KeyServers.stop();
        CustomerServiceServer.stop();
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        routers.clear();
        State.reset();
    }

    public static void main(String[] args) {
        start();
        System.out.println("Stand-in servers on 127.0.0.1:" + API + "-" + OFFICIAL + " (data: " + State.DATA_FILE + "). Ctrl-C stops them.");
    }
}
