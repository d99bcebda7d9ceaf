/*
 * Finds, for lock and synchronizer objects, the Thread-typed field that holds their owner, and
 * hands the owner read from it to the native calls along with the lock. trackLockOwner goes
 * through findOwnerField and getOwnerFieldHolder, which look in the shared ownerFields cache and,
 * on a miss, run discoverOwnerField inside AccessController.doPrivileged and store the result,
 * even when no field was found. registerSynchronizers fills the cache ahead of time. sleepTracked
 * wraps Thread.sleep between native calls with true and false.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ConcurrentHashMap;

public class LockTracker {
	
	/**
	 * One entry per class, filled on first lookup. A holder whose field is null means the class
	 * has no usable owner field; caching it too stops reflection from being repeated. Two threads
	 * that miss at once both run discovery and put equal results, so the last put wins harmlessly.
	 */
	private static ConcurrentHashMap<Class,OwnerFieldHolder> ownerFields = new ConcurrentHashMap<Class,OwnerFieldHolder>();
	
	// Implemented in the native agent
	private static native void a(Thread owner, Object lock);
	
	public static native void a(Object lock);
	
	private static native void b();
	
	public static native void a(boolean enabled);

	public static void setActive(boolean active) {
		a(active);
	}
	
	/**
	 * The finally block makes a(false) run even when the sleep is interrupted and throws
	 * InterruptedException.
	 */
	public static void sleepTracked(long timeoutMillis) throws InterruptedException {
		try {
			a(true);
			Thread.sleep(timeoutMillis);
		}
		finally {
			a(false);
		}
	}
	
	/**
	 * When the class has a Thread owner field, the owner read from it goes to the two-argument
	 * native call; that owner may be null if the field is unset or the read fails. A null lock
	 * finds no field, so it reaches a(null).
	 */
	public static void trackLockOwner(Object lock) {
		Field field = findOwnerField(lock);
		if (field != null) {
			a(readOwner(lock, field), lock);
		}
		else {
			a(lock);
		}
	}
	
	public static void disableTracking(Object lock)
	{
		b();
	}
	
	/**
	 * The four Reentrant sync classes go through full discovery. The other classes all share one
	 * holder with a null field, so trackLockOwner sends them down the lock-only path without any
	 * reflection. Because everything sits in one try, the first missing class skips all the puts
	 * after it.
	 */
	static void registerSynchronizers() {
		try {
			getOwnerFieldHolder(Class.forName("java.util.concurrent.locks.ReentrantLock$FairSync"));
			getOwnerFieldHolder(Class.forName("java.util.concurrent.locks.ReentrantLock$NonfairSync"));
			getOwnerFieldHolder(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$FairSync"));
			getOwnerFieldHolder(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$NonfairSync"));
			
			OwnerFieldHolder noOwnerHolder = new OwnerFieldHolder();
			ownerFields.put(Class.forName("java.util.concurrent.CountDownLatch$Sync"), noOwnerHolder);
			ownerFields.put(Class.forName("java.util.concurrent.FutureTask$Sync"), noOwnerHolder);
			ownerFields.put(Class.forName("java.util.concurrent.Semaphore$FairSync"), noOwnerHolder);
			ownerFields.put(Class.forName("java.util.concurrent.Semaphore$NonfairSync"), noOwnerHolder);
			ownerFields.put(Class.forName("java.util.concurrent.SynchronousQueue$Node"), noOwnerHolder);
			ownerFields.put(Class.forName("java.util.concurrent.SynchronousQueue$Node"), noOwnerHolder);
			ownerFields.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer"), noOwnerHolder);
			ownerFields.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject"), noOwnerHolder);
			ownerFields.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer"), noOwnerHolder);
			ownerFields.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer$ConditionObject"), noOwnerHolder);
			ownerFields.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferStack"), noOwnerHolder);
			ownerFields.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferQueue"), noOwnerHolder);
			ownerFields.put(Class.forName("java.util.concurrent.Exchanger$Node"), noOwnerHolder);
		} catch (ClassNotFoundException e) {
			// Class missing in this JVM - stop registering
		}
	}
	
	/**
	 * The cast cannot fail, because tryOwnerField keeps only fields whose type is exactly Thread.
	 * Null comes back when there is no field or the read is refused.
	 */
	private static Thread readOwner(Object o, Field f) {
		if (f != null) {
			try {
				return (Thread)f.get(o);
			} catch (IllegalAccessException e) {
				// Not publicly accessible - give up
				return null;
			}			
		}
		return null;
	}
	
	private static Field findOwnerField(Object o) {
		if (o == null) return null;
		OwnerFieldHolder ofh = getOwnerFieldHolder(o.getClass());
		return ofh.field;
	}
	
	/**
	 * This is a check-then-put, not an atomic step. doPrivileged lets getDeclaredField and
	 * setAccessible run with this class's own permissions when a security manager is present.
	 */
	private static OwnerFieldHolder getOwnerFieldHolder(final Class csl) {
		
		OwnerFieldHolder holder = ownerFields.get(csl);
		if (holder == null) {
			holder = AccessController.doPrivileged(new PrivilegedAction<OwnerFieldHolder>() {
				public OwnerFieldHolder run() {
					return discoverOwnerField(csl);
				}
			});
			ownerFields.put(csl, holder);
		}
		return holder;
	}
	
	/**
	 * For each class the search tries "owner", then "exclusiveOwnerThread", then moves to the
	 * superclass. For example, ReentrantLock$NonfairSync declares neither, so the walk goes up
	 * through Sync and AbstractQueuedSynchronizer to AbstractOwnableSynchronizer, whose
	 * exclusiveOwnerThread is a Thread. A wrongly typed field or a refused setAccessible sets
	 * current to null, which ends the whole search with field null.
	 */
	private static OwnerFieldHolder discoverOwnerField(final Class csl) {
		// Try to find an "owner" or "exclusiveOwnerThread" field in the class hierarchy
		OwnerFieldHolder ofholder = new OwnerFieldHolder(); 
		Class current = csl;
		while (ofholder.field == null && current != null) {
			try {
				current = tryOwnerField(current, ofholder, "owner");
			} catch (NoSuchFieldException e) {
				try {
					current = tryOwnerField(current, ofholder, "exclusiveOwnerThread");
				} catch (NoSuchFieldException ne) {
					// Neither works - move on to superclass
					current = current.getSuperclass();
				}
			}
			
		}
		return ofholder;
		
	}

	
	/**
	 * On success the field is accessible and current comes back unchanged; the non-null field then
	 * ends the caller's loop. On failure it returns null, and the holder's field is cleared.
	 */
	private static Class tryOwnerField(Class current, OwnerFieldHolder ofholder, String fieldname) throws NoSuchFieldException {
		// Throws NoSuchFieldException if the field is not declared
		ofholder.field = current.getDeclaredField(fieldname);
		
		if (ofholder.field.getType() != Thread.class) {
			current = null;
			ofholder.field = null;
		}
		else {
			try {
				ReflectionUtil.setAccessible(ofholder.field, true);
			} catch (SecurityException e) {
				// Cannot set accessible - give up
				current = null;
				ofholder.field = null;
			}
		}
		return current;
	}
	
	/**
	 * The wrapper lets "no field" be cached as a non-null value, since ConcurrentHashMap rejects
	 * null values.
	 */
	private static class OwnerFieldHolder {
		Field field;
	}

}
