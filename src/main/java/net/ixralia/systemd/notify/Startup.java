package net.ixralia.systemd.notify;

import info.faljse.SDNotify.SDNotify;

/**
 * Call only once startup has finished; systemd then treats the service as ready.
 */
public class Startup {

	/**
	 * Sends READY=1 to systemd; without NOTIFY_SOCKET it only logs.
	 */
	public static void notifyReady() {
		SDNotify.sendNotify();
	}

}
