package cn.tt25;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The outside servers on 127.0.0.1: /get answers with a redirect to the app's file, which is
 * served with Range support; /update serves it with its name; /shot/WxH serves a PNG of that size.
 * The file is the resources apk of this build, so its package name is the app's own.
 */
class ShopServer {

	final HttpServer server;
	final List<String> ranges = new CopyOnWriteArrayList<String>();
	final byte[] apk;
	/** false: a Range request is answered 200 with the whole file */
	boolean ranged = true;
	/** when set, the file stops halfway until it opens */
	CountDownLatch gate;

	ShopServer() throws IOException {
		apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/get", ex -> {
			ex.getResponseHeaders().add("Location", url("/files/game.apk"));
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.createContext("/files/", ex -> serve(ex, apk));
		server.createContext("/update", ex -> {
			ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"update.apk\"");
			serve(ex, apk);
		});
		server.createContext("/shot/", ex -> {
			String[] size = ex.getRequestURI().getPath().substring(6).split("x");
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB), "png", png);
			serve(ex, png.toByteArray());
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The page's download link of product 7 for user 1 in channel 2. */
	String link() throws IOException {
		return "untx://download?name=Game&download_url=" + java.net.URLEncoder.encode(url("/get?id=7"), "UTF-8")
				+ "&user_id=1&channel_id=2&product_id=7&icon=http%3A%2F%2Fhost%2F7.png";
	}

	private void serve(HttpExchange ex, byte[] data) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		ranges.add("" + range);
		int from = 0;
		if (ranged && range != null) {
			from = Integer.parseInt(range.replaceAll("\\D", ""));
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			ex.sendResponseHeaders(206, data.length - from);
		} else {
			ex.sendResponseHeaders(200, data.length);
		}
		int half = data.length / 2;
		try (OutputStream out = ex.getResponseBody()) {
			if (gate != null && from < half) {
				out.write(data, from, half - from);
				out.flush();
				gate.await(10, TimeUnit.SECONDS);
				from = half;
			}
			out.write(data, from, data.length - from);
		} catch (IOException | InterruptedException e) {
			// the app closed the connection
		}
	}
}
