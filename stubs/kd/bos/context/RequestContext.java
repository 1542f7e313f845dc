package kd.bos.context;

/**
 * Stand-in for the platform's request context: who is calling. The calling application (or a
 * test) sets the current user for its run.
 */
public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private volatile long currUserId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
