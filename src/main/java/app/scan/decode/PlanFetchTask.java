package app.scan.decode;

/**
 * Fetches the cached key's plan off the main thread, then clears the fetching flag.
 */
public class PlanFetchTask implements Runnable {
    private final PlanStore store;

    public PlanFetchTask(PlanStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        PlanStore.cachedPlan = store.fetchPlan(PlanStore.cachedKey);
        PlanStore.fetching = false;
    }
}
