package com.cisco.wf.subsystems.voicebrowser;

import static org.junit.Assert.assertEquals;

import com.cisco.wf.subsystems.voicebrowser.dialog.VoiceBrowserDialogImpl;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

import standin.engine.Call;
import standin.engine.MediaChannel;

/**
 * A document fetched over HTTPS from a server on this machine whose self-signed certificate only
 * the trust store set up at subsystem init (javax.net.ssl.trustStore*) trusts.
 */
public class HttpsFetchJobTest {

    @Test(timeout = 60000)
    public void documentIsFetchedOverHttpsWithTheConfiguredTrust() throws Exception {
        // the JVM's default trust and the subsystem are set up before the trust store is given
        SSLContext.getDefault();
        SubsystemVB subsystem = Engine.subsystem();
        File store = new File("target/https/server.p12");
        store.getParentFile().mkdirs();
        // An old store is removed first so keytool does not find the server alias already there.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=IP:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Fails if keytool runs past 50 s or exits non-zero.
        assertEquals(true, keytool.waitFor(50, TimeUnit.SECONDS) && keytool.exitValue() == 0);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret1".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret1".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the JDK defaults; the server needs only its
        // key.
        serverContext.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port, read back below to build the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/hello.vxml", exchange -> {
            byte[] body = Engine.vxml("<form><block><var name=\"greeting\" expr=\"'hello over https'\"/>"
                + "<exit namelist=\"greeting\"/></block></form>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/voicexml+xml");
            // The length is given up front, so the body is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            // the engine starts the subsystem again, now with the trust store
            subsystem.init();
            VoiceBrowserDialogImpl.Result result = Engine.run(new MediaChannel(new Call("1000", "2000", null), null),
                "https://127.0.0.1:" + server.getAddress().getPort() + "/hello.vxml");
            assertEquals("{greeting=hello over https}", result.getCollectedVariables().toString());
        } finally {
            // The properties are cleared so later tests sharing this JVM's subsystem do not see
            // them.
            server.stop(0);
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }
}
