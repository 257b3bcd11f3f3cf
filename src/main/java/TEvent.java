/**
 * A signal that one thread raises and another waits for. A signal raised while nobody waits is
 * kept until the next wait takes it.
 */
public class TEvent {
	private boolean signalled;

	public synchronized void signal() {
		signalled = true;
		notifyAll();
	}

	/**
	 * Waits at most ms milliseconds for a signal and takes it. Returns false on a time-out.
	 */
	public synchronized boolean waitFor(int ms) {
		// The deadline is fixed once, so early wake-ups do not lengthen the wait.
		long until = System.currentTimeMillis() + ms;
		while (!signalled) {
			long left = until - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// The waiter clears the flag. Several signals raised before a wait count as one.
		signalled = false;
		return true;
	}
}
