/*
 * Identifies a lock holder by thread name, which toString returns.
 */
package bravarix;

class LockOwner {
  private final String threadName;

  LockOwner(String threadName) {
    this.threadName = threadName;
  }

  @Override
  public String toString() {
    return threadName;
  }
}
