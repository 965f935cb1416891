package app.callback;

public interface Listener {
    /**
     * Called when the work fails.
     */
    void onError(Throwable e);
}
