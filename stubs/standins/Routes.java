// Stand-in for DNS and the network: sends http(s) URLs of chosen hosts to local servers on 127.0.0.1.
package standins;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

/**
 * The host to port table lives in System properties ("route." + host), so the factory that one
 * class loader installs also serves routes added through this class in any other class loader.
 * A routed http:// or https:// URL is opened as plain http to 127.0.0.1:port with the same path
 * and query. Loopback hosts (localhost, 127.x, ::1) are opened as they are; any other host fails
 * with an IOException, as there is no network.
 */
public final class Routes {

    private static final String PREFIX = "route.";

    private static boolean installed;

    private Routes() {
    }

    public static void route(String host, int port) {
        System.setProperty(PREFIX + host.toLowerCase(Locale.ROOT), Integer.toString(port));
        install();
    }

    public static void unroute(String host) {
        System.clearProperty(PREFIX + host.toLowerCase(Locale.ROOT));
    }

    private static synchronized void install() {
        if (installed) {
            return;
        }
        // URLs made before the factory is installed keep the JDK's own handlers.
        URL jdkHttp = url("http://127.0.0.1/");
        URL jdkHttps = url("https://127.0.0.1/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> {
                if ("http".equals(protocol)) {
                    return new Handler(jdkHttp, jdkHttps, 80);
                }
                if ("https".equals(protocol)) {
                    return new Handler(jdkHttp, jdkHttps, 443);
                }
                return null; // file:, jar: and the rest keep the JDK's handlers
            });
        } catch (Error alreadySet) {
            // Fine if it is ours from another class loader: it refuses an unrouted host at once,
            // where the JDK's handler would open an (unconnected) connection.
            try {
                url("http://routes-probe.invalid/").openConnection();
                throw new IllegalStateException("another URLStreamHandlerFactory is installed", alreadySet);
            } catch (IOException ours) {
                // it reads the same System properties
            }
        }
        installed = true;
    }

    private static URL url(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isLoopback(String host) {
        return host.equals("localhost") || host.startsWith("127.")
                || host.equals("[::1]") || host.equals("::1");
    }

    private static final class Handler extends URLStreamHandler {
        private final URL jdkHttp;
        private final URL jdkHttps;
        private final int defaultPort;

        Handler(URL jdkHttp, URL jdkHttps, int defaultPort) {
            this.jdkHttp = jdkHttp;
            this.jdkHttps = jdkHttps;
            this.defaultPort = defaultPort;
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }

        @Override
        protected InetAddress getHostAddress(URL u) {
            return null; // no DNS look-ups: URL.equals and hashCode compare host names
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            String host = u.getHost().toLowerCase(Locale.ROOT);
            // A URL(context, spec) with the context's protocol reuses the context's (JDK) handler.
            if (isLoopback(host)) {
                URL context = "https".equals(u.getProtocol()) ? jdkHttps : jdkHttp;
                return new URL(context, u.toString()).openConnection(Proxy.NO_PROXY);
            }
            String port = System.getProperty(PREFIX + host);
            if (port == null) {
                throw new IOException("no route to " + host + " on this machine");
            }
            return new URL(jdkHttp, "http://127.0.0.1:" + port + u.getFile())
                    .openConnection(Proxy.NO_PROXY);
        }
    }
}
