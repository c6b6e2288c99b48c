/*
 * Answers every HTTP request it handles with an empty 404 response.
 */
package net.ixralia.tbird.autoconf;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerRequest;

public class NoMatchHandler implements Handler<HttpServerRequest> {

	@Override
	public void handle(HttpServerRequest event) {
		event.response().setStatusCode(404);
		// Ends without a body.
		event.response().end();
	}

}
