// Stand-in for the host platform's request context: the signed-in user and org.
package kd.bos.context;

public class RequestContext {

    /**
     * Shared by all threads here; the platform keeps one per thread.
     */
    private static RequestContext current = new RequestContext(0L, 0L);

    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
