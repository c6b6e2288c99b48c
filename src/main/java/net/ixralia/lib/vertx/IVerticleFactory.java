/*
 * supplies verticle instances and says whether each deploys as worker
 */
package net.ixralia.lib.vertx;

import io.vertx.core.Verticle;

public interface IVerticleFactory {

	boolean isWorker();

	Verticle newInstance();

}
