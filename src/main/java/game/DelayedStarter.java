/*
 * Waits half a second on its own thread, then activates the owner's frame source.
 */
package game;

final class DelayedStarter extends Thread {
    private final RaceCanvas owner;

    DelayedStarter(RaceCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        try { sleep(500L); } catch (InterruptedException ignored) {}
        owner.getFrameSource().activate();
    }
}
