/*
 * dispatches HTTP requests: a GET goes to the first registered pattern matching its path segment
 * by segment, with :name segments added to the request params; other methods and unmatched GETs go
 * to the noMatch handler
 */
package net.ixralia.lib.vertx;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RouteMatcher implements Handler<HttpServerRequest> {

	/**
	 * insertion order decides which pattern wins; re-registering a pattern replaces its handler
	 * but keeps its place
	 */
	private final Map<String, Handler<HttpServerRequest>> getRoutes = new LinkedHashMap<>();
	private Handler<HttpServerRequest> noMatch;

	public RouteMatcher(Vertx vertx) {
	}

	public void get(String pattern, Handler<HttpServerRequest> handler) {
		getRoutes.put(pattern, handler);
	}

	public void noMatch(Handler<HttpServerRequest> handler) {
		noMatch = handler;
	}

	@Override
	public void handle(HttpServerRequest request) {
		if (request.method() == HttpMethod.GET) {
			String[] path = request.path().split("/");
			for (Map.Entry<String, Handler<HttpServerRequest>> route : getRoutes.entrySet()) {
				Map<String, String> params = match(route.getKey().split("/"), path);
				if (params != null) {
					request.params().addAll(params);
					route.getValue().handle(request);
					return;
				}
			}
		}
		// noMatch must be set before any request reaches here
		noMatch.handle(request);
	}

	// the values of the pattern's :name segments, or null when the path does not match
	private static Map<String, String> match(String[] pattern, String[] path) {
		// segment counts must agree, so /a/:id matches /a/7 but not /a/7/x
		if (pattern.length != path.length) {
			return null;
		}
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < pattern.length; i++) {
			if (pattern[i].startsWith(":")) {
				params.put(pattern[i].substring(1), path[i]);
			} else if (!pattern[i].equals(path[i])) {
				return null;
			}
		}
		return params;
	}

}
