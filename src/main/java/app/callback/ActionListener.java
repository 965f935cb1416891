package app.callback;

public interface ActionListener extends Listener {
    /**
     * Callback with no payload; usable wherever a Listener is accepted.
     */
    void onComplete();
}
