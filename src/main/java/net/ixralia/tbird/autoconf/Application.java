/*
 * Boots the Vert.x platform from an Equinox application entry point, waiting for it to spawn
 * before reporting readiness and returning EXIT_OK.
 */
package net.ixralia.tbird.autoconf;

import java.util.concurrent.TimeUnit;

import net.ixralia.lib.vertx.VertxPlatform;
import net.ixralia.systemd.notify.Startup;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class Application implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// spawn the platform with a 1 minute timeout
		VertxPlatform.spawnBlocking(1, TimeUnit.MINUTES);
		// Runs only after spawnBlocking returns, so readiness is never reported before the
		// platform is up.
		Startup.notifyReady();
		return IApplication.EXIT_OK;
	}

	@Override
	public void stop() {
	}

}
