// Stand-in entry point for the replacement servers in stubs/ (store API, Unsplash feed, tracker API), which
// stand for the outside servers the app calls. start() runs them on 127.0.0.1 and sets the system properties
// that point the app's addresses at them: ultrapop.store.host (BaseImageService), ultrapop.unsplash.url
// (ServiceHelper) and appdk.base.url (Appdk). The app reads these when its classes load (Appdk: on start), so
// start() must run before the app starts. Data files come from stubs/data, or from the folder the system
// property stubserver.data names.
package stubserver;

import java.io.File;
import java.io.IOException;

public final class StubServers {

    private static StoreServer store;
    private static UnsplashServer unsplash;
    private static TrackerServer tracker;

    private StubServers() {
    }

    /** Starts the three servers on free ports, once. */
    public static void start() {
        start(0, 0, 0);
    }

    /** Starts the three servers on the given ports (0: a free one), once; later calls only point the app at them again. */
    public static synchronized void start(int storePort, int unsplashPort, int trackerPort) {
        if (store == null) {
            File data = new File(System.getProperty("stubserver.data", "stubs/data"));
            try {
                store = (StoreServer) new StoreServer(new File(data, "store")).start(storePort);
                unsplash = (UnsplashServer) new UnsplashServer(new File(data, "unsplash")).start(unsplashPort);
                tracker = (TrackerServer) new TrackerServer().start(trackerPort);
            } catch (IOException e) {
                throw new IllegalStateException("stub servers not started", e);
            }
        }
        System.setProperty("ultrapop.store.host", store.url());
        System.setProperty("ultrapop.unsplash.url", unsplash.url() + "/rss");
        System.setProperty("appdk.base.url", tracker.url() + "/v2/");
    }

    public static StoreServer store() {
        return store;
    }

    public static UnsplashServer unsplash() {
        return unsplash;
    }

    public static TrackerServer tracker() {
        return tracker;
    }

    /** Manual runs: [storePort unsplashPort trackerPort], free ports when left out. Runs until killed. */
    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0,
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("store:    " + store.url() + "   (-Dultrapop.store.host=" + System.getProperty("ultrapop.store.host") + ")");
        System.out.println("unsplash: " + unsplash.url() + "   (-Dultrapop.unsplash.url=" + System.getProperty("ultrapop.unsplash.url") + ")");
        System.out.println("tracker:  " + tracker.url() + "   (-Dappdk.base.url=" + System.getProperty("appdk.base.url") + ")");
    }
}
