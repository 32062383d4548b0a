package kd.bos.context;

/**
 * Stands in for the platform's RequestContext: the org and user of the current thread.
 */
public class RequestContext {
	private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();
	private final Long orgId;
	private final long currUserId;

	public RequestContext(Long orgId, long currUserId) {
		this.orgId = orgId;
		this.currUserId = currUserId;
	}

	public static RequestContext get() {
		return current.get();
	}

	public static RequestContext copyAndSet(RequestContext ctx) {
		RequestContext copy = new RequestContext(ctx.orgId, ctx.currUserId);
		current.set(copy);
		return copy;
	}

	public Long getOrgId() {
		return orgId;
	}

	public long getCurrUserId() {
		return currUserId;
	}
}
