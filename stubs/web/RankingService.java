// Stand-in for the two web hosts the splash screen asks (servlet.gamesite.example and www.gamesite.example):
// one HTTPS server on this machine. It answers the monthly champion query from a rankings data file
// (lines "name,location,points"; the entry with the most points is the champion) and draws the flag GIF
// of any location from the location's name. The certificate for both host names is made with keytool
// under target/web/ on first start, next to trust.p12, the trust store the app's JVM is given.
// Run: java stubs/web/RankingService.java [port [rankings file]]   (443 and stubs/web/rankings.txt)
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RankingService {

	public static final char[] PASSWORD = "changeit".toCharArray();

	public static void main(String[] args) throws Exception {

		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		Path rankings = Paths.get(args.length > 1 ? args[1] : "stubs/web/rankings.txt");
		start(port, rankings);
		System.out.println("Serving servlet.gamesite.example and www.gamesite.example on port " + port + " from " + rankings);
	}

	public static HttpsServer start(int port, Path rankings) throws Exception {

		HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File("target/web"))));
		server.createContext("/servlet/DataExporter", exchange -> {
			if ("dataclass=skydog_monthly_top".equals(exchange.getRequestURI().getRawQuery()))
				reply(exchange, "text/plain; charset=UTF-8", champion(rankings).getBytes(StandardCharsets.UTF_8));
			else
				reply(exchange, null, null);
		});
		server.createContext("/game/graphics/flag/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/game/graphics/flag/".length());
			reply(exchange, "image/gif", name.endsWith(".gif") ? flag(name.substring(0, name.length() - 4)) : null);
		});
		server.start();
		return server;
	}

	/** "name@_@location" of the entry with the most points (the first of equals), or "" when there is none. */
	static String champion(Path rankings) throws IOException {

		String best = "";
		long bestPoints = Long.MIN_VALUE;
		for (String line : Files.readAllLines(rankings, StandardCharsets.UTF_8)) {
			String[] f = line.split(",", -1);
			if (line.startsWith("#") || f.length != 3)
				continue;
			long points = Long.parseLong(f[2].trim());
			if (points > bestPoints) {
				bestPoints = points;
				best = f[0].trim() + "@_@" + f[1].trim() + "\n";
			}
		}
		return best;
	}

	/** A 48x32 GIF of three stripes whose colours and direction come from the location's name. */
	static byte[] flag(String location) throws IOException {

		byte[] h;
		try {
			h = MessageDigest.getInstance("MD5").digest(location.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IOException(e);
		}
		BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		boolean across = (h[9] & 1) == 0;
		for (int i = 0; i < 3; i++) {
			g.setColor(new Color(h[3 * i] & 0xff, h[3 * i + 1] & 0xff, h[3 * i + 2] & 0xff));
			if (across)
				g.fillRect(0, 32 * i / 3, 48, 32 * (i + 1) / 3 - 32 * i / 3);
			else
				g.fillRect(16 * i, 0, 16, 32);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {

		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/**
	 * The server's key for both host names, made with keytool in dir on first use, and dir/trust.p12
	 * holding its certificate (the app's JVM gets -Djavax.net.ssl.trustStore=target/web/trust.p12).
	 */
	static SSLContext sslContext(File dir) throws Exception {

		File keys = new File(dir, "server.p12");
		if (!keys.exists()) {
			dir.mkdirs();
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=www.gamesite.example", "-ext", "SAN=dns:servlet.gamesite.example,dns:www.gamesite.example",
					"-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			keyStore.load(in, PASSWORD);
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("web", keyStore.getCertificate("web"));
		try (FileOutputStream out = new FileOutputStream(new File(dir, "trust.p12"))) {
			trust.store(out, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
