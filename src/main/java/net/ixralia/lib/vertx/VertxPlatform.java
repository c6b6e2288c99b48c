/*
 * starts a Vert.x instance, deploys one verticle from each IVerticleFactory found through
 * ServiceLoader, as a worker when the factory asks, then blocks until every deployment completes
 */
package net.ixralia.lib.vertx;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;

public class VertxPlatform {

	public static void spawnBlocking(long timeout, TimeUnit unit) throws Exception {
		Vertx vertx = Vertx.vertx();
		List<Future<String>> deployments = new ArrayList<>();
		for (IVerticleFactory factory : ServiceLoader.load(IVerticleFactory.class, IVerticleFactory.class.getClassLoader())) {
			DeploymentOptions opts = new DeploymentOptions().setWorker(factory.isWorker());
			deployments.add(vertx.deployVerticle(factory.newInstance(), opts));
		}
		// throws if any deployment fails or the timeout passes first
		Future.all(deployments).toCompletionStage().toCompletableFuture().get(timeout, unit);
	}

}
