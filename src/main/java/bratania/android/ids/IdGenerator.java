package bratania.android.ids;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * It helps you to get new IDs by odd values only or even values only.
 * <p>
 * This class is thread-safe.
 * </p>
 * 
 * 
 */
public final class IdGenerator {
	/**
	 * The counter shared by all id methods.
	 */
	private static final AtomicInteger counter = new AtomicInteger(0);

	/**
	 * Gets a even id.
	 * <p>
	 * The first id this method returns is <b>0</b>.
	 * </p>
	 * 
	 * 
	 * @return the next even id.
	 */
	public static final int nextEvenId() {
		// Odd values drawn here are consumed and never returned by nextOddId, so the two methods
		// share one sequence and each skips the other's parity.
		while (true) {
			int result = counter.getAndIncrement();
			// After the counter wraps past Integer.MAX_VALUE, negative odd values give -1 here, so
			// they are skipped; even negatives still pass.
			if (result % 2 == 0)
				return result;
			// Checked only after a miss, so an interrupted thread still gets an id when the first
			// value drawn has the right parity.
			if (Thread.currentThread().isInterrupted())
				throw new RuntimeException(new InterruptedException());
		}
	}// nextEvenId()

	/**
	 * Gets a odd id.
	 * <p>
	 * The first id this method returns is <b>1</b>.
	 * </p>
	 * 
	 * 
	 * @return the next odd id.
	 */
	public static final int nextOddId() {
		while (true) {
			int result = counter.getAndIncrement();
			// Negative odd values have remainder -1, so after the counter wraps this loop keeps
			// drawing until the counter comes back to non-negative values.
			if (result % 2 == 1)
				return result;
			if (Thread.currentThread().isInterrupted())
				throw new RuntimeException(new InterruptedException());
		}
	}// nextOddId()

	/**
	 * Gets the next id from the counter. This method is the same as
	 * <code>counter.getAndIncrement()</code>.
	 * 
	 * @return the next id.
	 */
	public static final int nextId() {
		// Returns either parity, and each value taken here is lost to both nextEvenId and
		// nextOddId.
		return counter.getAndIncrement();
	}// nextId()
}
