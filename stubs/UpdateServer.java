// Stand-in for the vendor's update server (dl.vendor.example), which can't be had here.
// HTTPS on 127.0.0.1:443 with the key in stubs/server.p12. GET /upgrade/wc4/?versionCode=N
// answers "status:message": forceUpdate below LOWEST_VERSION_CODE, foundUpdate below
// NEWEST_VERSION_CODE, else the bare word noNewUpdate. Both settings come from the environment.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		int newest = setting("NEWEST_VERSION_CODE", 3);
		int lowest = setting("LOWEST_VERSION_CODE", 2);
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/upgrade/wc4/", exchange -> {
			int versionCode = Integer.parseInt(exchange.getRequestURI().getQuery().replace("versionCode=", ""));
			String answer = versionCode < lowest ? "forceUpdate:versionCode " + newest + " is out, this build can no longer run"
					: versionCode < newest ? "foundUpdate:versionCode " + newest + " is out"
					: "noNewUpdate";
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Update server stand-in: newest versionCode " + newest + ", lowest allowed " + lowest);
	}

	private static int setting(String name, int byDefault) {
		String value = System.getenv(name);
		return value == null ? byDefault : Integer.parseInt(value);
	}
}
