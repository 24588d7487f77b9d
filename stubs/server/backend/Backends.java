package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the two backends the app reaches over HTTPS, voip-server.example and
 * offers.example (both mapped to 127.0.0.1 by stubs/hosts): one server on 127.0.0.1:443 with the
 * build's self-signed key pair, "/api/" served by VoipBackend, "/backend/" by OfferwallBackend.
 */
public class Backends {
    private static boolean started;

    /**
     * Starts the server once per JVM. Robolectric loads these classes again in each sandbox, so
     * every other copy hands over to the copy in the system class loader. A port that is already
     * taken means the server runs there.
     */
    public static synchronized void start() {
        if (!isShared(Backends.class)) {
            callShared(Backends.class, "start");
            return;
        }
        if (started) {
            return;
        }
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/api/", new VoipBackend());
            server.createContext("/backend/", new OfferwallBackend());
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
        } catch (BindException e) {
            // Taken: the server already runs.
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-ins did not start", e);
        }
        started = true;
    }

    /**
     * Whether c is the copy in the system class loader, the one whose server runs (or the only
     * copy there is).
     */
    static boolean isShared(Class<?> c) {
        try {
            return Class.forName(c.getName(), false, ClassLoader.getSystemClassLoader()) == c;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }

    /**
     * Calls the public static method of that name on the system class loader's copy of c.
     */
    static Object callShared(Class<?> c, String name, Object... args) {
        try {
            for (Method method : Class.forName(c.getName(), true, ClassLoader.getSystemClassLoader()).getMethods()) {
                if (method.getName().equals(name)) {
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
