package unnamed;

/**
 * Lazily initialized singleton: the instance lives within a static nested holder class, which is loaded
 * no earlier than the first call of getInstance(). This is thread-safe without volatile or synchronized.
 */
public final class Singleton {
	private Singleton() {
	}

	public static Singleton getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * Cloning is blocked so the holder instance stays the only one.
	 */
	@Override
	public final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * The JVM initializes this class only once, on first access, which makes the lazy creation
	 * thread-safe.
	 */
	private static final class Holder {
		public static final Singleton INSTANCE = new Singleton();

		private Holder() {
		}
	}
}
