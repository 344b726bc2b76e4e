package wrappers;

import app.cache.PixEntry;

import util.Checks;

/**
 * Holds exactly one value, passed through Checks.check on construction. Release has nothing to
 * free.
 */
public class SingleValue<T> implements PixEntry<T> {
	
	protected final T value;
	

	public SingleValue(T unique) {
		this.value = Checks.check(unique);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<T> getValueClass() {
		// Returns the value's runtime class, which can be a subclass of T.
		return (Class<T>) value.getClass();
	}

	@Override
	public final int getSize() {
		return 1;
	}

	@Override
	public final T get() {
		return value;
	}

	@Override
	public void release() {	}

}
