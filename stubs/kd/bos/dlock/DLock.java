package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stands in for the platform's distributed lock: one lock per name within this process.
 */
public class DLock implements AutoCloseable {
	private static final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
	private final ReentrantLock lock;

	private DLock(ReentrantLock lock) {
		this.lock = lock;
	}

	public static DLock create(String name, String description) {
		return new DLock(locks.computeIfAbsent(name, k -> new ReentrantLock()));
	}

	public boolean tryLock(long ms) {
		try {
			return lock.tryLock(ms, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public void unlock() {
		lock.unlock();
	}

	@Override
	public void close() {
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}
}
