package kd.bos.threads;

import kd.bos.context.RequestContext;

/**
 * Stands in for the platform's thread pools: a new thread with the caller's request context.
 */
public class ThreadPools {
	public static void executeOnceIncludeRequestContext(String name, Runnable task) {
		RequestContext ctx = RequestContext.get();
		new Thread(() -> {
			if (ctx != null) {
				RequestContext.copyAndSet(ctx);
			}
			task.run();
		}, name).start();
	}
}
