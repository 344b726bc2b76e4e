package wrappers;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

/**
 * Holds exactly one value, passed through Preconditions.checkNotNull on construction. Release has nothing to
 * free.
 */
public class SingleValue<T> implements Resource<T> {
	
	protected final T value;
	

	public SingleValue(T unique) {
		this.value = Preconditions.checkNotNull(unique);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<T> getResourceClass() {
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
	public void recycle() {	}

}
