/*
 * Lazily computes the provider's value once under double-checked locking, using UNSET so even a
 * null result is cached, then discards the provider.
 */
package unnamed;

public final class LazyValue2 implements Provider4 {
	public static final Object UNSET = new Object();
	public volatile Object value = UNSET;
	public volatile Provider4 provider;

	public LazyValue2(Provider4 provider) {
		this.provider = provider;
	}

	@Override
	public final Object get() {
		Object result = value;
		if (result == UNSET) {
			synchronized(this) {
				result = value;
				if (result == UNSET) {
					value = result = provider.get();
					provider = null;
				}
			}
		}

		return result;
	}
}
