package net.ixralia.tbird.autoconf;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Verticle;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;

import net.ixralia.lib.vertx.IVerticleFactory;
import net.ixralia.lib.vertx.RouteMatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoConfServer extends AbstractVerticle {
	private static final Logger logger = LoggerFactory.getLogger(AutoConfServer.class);

	private static final Path XPIS_DIR = Path.of("/etc/bm/tbird-autoconf/xpis");
	/**
	 * The first character cannot be a dot, so "." and ".." never match, and no separator is
	 * allowed: "a.xpi" passes, "../a.xpi" and "sub/a.xpi" do not.
	 */
	private static final Pattern XPI_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*\\.xpi");

	public static class Factory implements IVerticleFactory {
		@Override
		public boolean isWorker() {
			return false;
		}

		@Override
		public Verticle newInstance() {
			return new AutoConfServer();
		}
	}

	@Override
	public void start() {
		Properties config = loadConfig();

		HttpServerOptions httpOpts = new HttpServerOptions();
		httpOpts.setAcceptBacklog(1024).setTcpNoDelay(true).setReuseAddress(true);
		HttpServer server = vertx.createHttpServer(httpOpts);

		RouteMatcher matcher = new RouteMatcher(vertx);
		matcher.noMatch(new NoMatchHandler());

		matcher.get("/mail/config-v1.1.xml", (HttpServerRequest request) -> handleMail(request));
		matcher.get("/autoconfig", (HttpServerRequest request) -> handleConfig(request));
		matcher.get("/xpis/:extensionName", (HttpServerRequest request) -> handleXpis(request));
		matcher.get("/installer", (HttpServerRequest request) -> handleInstaller(request));

		// The port comes from config.properties and is 9090 if absent; a non-numeric value throws
		// here and the server never listens.
		server.requestHandler(matcher).listen(Integer.parseInt(config.getProperty("port", "9090"))).andThen(r -> {
			if (r.succeeded()) {
				logger.info("Tbird autoconf server listening on port {}", config.getProperty("port", "9090"));
			} else {
				logger.warn("Error while starting up Tbird autoconf server", r.cause());
			}
		});

	}

	public void handleMail(HttpServerRequest request) {
		sendFile(request, "default.resp.xml");
	}

	public void handleConfig(HttpServerRequest request) {
		sendFile(request, "autoconfig.json");
	}

	public void handleXpis(HttpServerRequest request) {
		String extensionName = request.params().get("extensionName");
		Optional<Path> extensionPath = xpiPath(extensionName);
		// A null or rejected name gets the same 404 as a missing file.
		if (extensionPath.isEmpty()) {
			logger.warn("Rejected xpi name {}", extensionName);
			request.response().setStatusCode(404).end();
			return;
		}

		request.response().setStatusCode(200);
		request.response().sendFile(extensionPath.get().toString()).onFailure(e -> request.response().setStatusCode(404).end());
	}

	/**
	 * Resolves an xpi file name to its path inside {@link #XPIS_DIR}, but rejects
	 * everything that is not a plain file name (path traversal, separators, ...).
	 */
	static Optional<Path> xpiPath(String name) {
		if (name == null || !XPI_NAME.matcher(name).matches()) {
			return Optional.empty();
		}
		Path resolved = XPIS_DIR.resolve(name).normalize();
		// A second guard after the pattern: the normalized path must sit directly in XPIS_DIR, not
		// below or above it.
		return resolved.getParent().equals(XPIS_DIR) ? Optional.of(resolved) : Optional.empty();
	}

	public void handleInstaller(HttpServerRequest request) {
		sendFile(request, "thunderbird-autoconf.exe");
	}

	private void sendFile(HttpServerRequest request, String name) {
		request.response().setStatusCode(200);
		// All fixed files live under /etc/bm/tbird-autoconf; if sending fails, the 200 is replaced
		// by 404.
		request.response().sendFile("/etc/bm/tbird-autoconf/" + name).onFailure(e -> request.response().setStatusCode(404).end());
	}

	/**
	 * A missing file or a read error leaves an empty config, so defaults apply; errors are only
	 * logged.
	 */
	private Properties loadConfig() {
		Properties ret = new Properties();
		File conf = new File("/etc/bm/tbird-autoconf/config.properties");
		if (conf.exists()) {
			try (InputStream in = new FileInputStream(conf)) {
				ret.load(in);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return ret;
	}

}
