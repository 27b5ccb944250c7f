/*
 * Per-directory lock state: threads queued to wait and the current holder.
 */
package bravarix;

import java.util.ArrayList;
import java.util.List;

class PoolEntry {
  final List waiters = new ArrayList();
  LockOwner owner;
}
