/* Stand-in TLS for the HTTPS hosts the app names (www.googleapis.com, api.weixin.qq.com, ...): an HTTPS
 * server on the host's address from the hosts file, port 443, with the key in the store that the JVM is
 * told to trust (-Djavax.net.ssl.trustStore=stubs/standin-tls.p12, password "standin"). */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Tls {
	static HttpsServer create(String host) throws IOException {
		String store = System.getProperty("javax.net.ssl.trustStore", "stubs/standin-tls.p12");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
		try (InputStream in = new FileInputStream(store)) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), 443);
			for (int tries = 0;; tries++) {
				try {
					HttpsServer server = HttpsServer.create(address, 0);
					server.setHttpsConfigurator(new HttpsConfigurator(context));
					return server;
				} catch (BindException e) {
					// another run on this machine holds the port: wait for it (a minute at most)
					if (tries == 120) {
						throw e;
					}
					AccountServer.pause();
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
