/*
 * Waits one second on its own thread, then calls connect again with the manager and callback held
 * by the listener that was disconnected.
 */
package billing;

class ReconnectTask implements Runnable {
    final BillingConnectionListener listener;
    @Override
    public void run() {
        try {
            Thread.sleep(1000);
            this.listener.manager.connect(this.listener.callback);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
    ReconnectTask(BillingConnectionListener listener) {
        this.listener = listener;
    }
}
