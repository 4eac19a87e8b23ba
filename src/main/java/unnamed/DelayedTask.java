/*
 * Dispatches on type: 0 calls target.refresh(false), and every other value calls
 * target.complete().
 */
package unnamed;

public final class DelayedTask implements Runnable {
    public final int type;
    public final TaskHost target;

    public DelayedTask(TaskHost target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                target.refresh(false);
                break;
            // Negative values and any value above 0 all land here.
            default:
                target.complete();
        }
    }
}
