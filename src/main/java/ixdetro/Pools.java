/*
 * Builds object pools that wrap a backing Pool with a factory for misses and a resetter applied on
 * release. ResettingPool is the only implementation. acquire takes an object from the backing pool
 * or creates a new one, and release resets the object and returns it to the backing pool. For
 * Poolable objects it also sets the recycled flag on the object's verifier: false on acquire and
 * true on release.
 */
package ixdetro;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import pool.Pool;
import pool.SimplePool;

public final class Pools {

  public interface Poolable {

    StateVerifier getVerifier();
  }

  public interface Factory<T> {
    T create();
  }

  public interface Resetter<T> {
    void reset(T t);
  }

  private static <T extends Poolable> Pool<T> create(
      Pool<T> pool, Factory<T> factory) {
    // Poolable objects built this way are not reset on release; only their recycled flag changes.
    return build(pool, factory, Pools.<T>noopResetter());
  }

  private static final Resetter<Object> NOOP_RESETTER = new Resetter<Object>() {
    @Override
    public void reset(Object object) {
    }
  };

  private static <T> Resetter<T> noopResetter() {
    // The unchecked cast holds for any T because the no-op reset never touches its argument.
    return (Resetter<T>) NOOP_RESETTER;
  }

  private static <T> Pool<T> build(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
    return new ResettingPool<T>(pool, factory, resetter);
  }

  public static <T extends Poolable> Pool<T> simplePool(int size, Factory<T> factory) {
    return create(new SimplePool<T>(size), factory);
  }

  public static <T> Pool<List<T>> listPool() {
    return listPool(20);
  }

  public static <T> Pool<List<T>> listPool(int size) {
    return build(
        new SimplePool<List<T>>(size),
        new Factory<List<T>>() {
          @Override
          public List<T> create() {
            return new ArrayList<>();
          }
        },
        new Resetter<List<T>>() {
          @Override
          public void reset(List<T> object) {
            // Lists are cleared on release so that the next acquire gets an empty list.
            object.clear();
          }
        });
  }

  private static final class ResettingPool<T> implements Pool<T> {

    private final Factory<T> factory;
    private final Resetter<T> resetter;
    private final Pool<T> pool;

    ResettingPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      T result = pool.acquire();
      // When the backing pool returns null, the factory makes a new instance. The log line is
      // written only when verbose logging is enabled for the FactoryPools tag.
      if (result == null) {
        result = factory.create();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      // an acquired instance is no longer in the recycled state
      if (result instanceof Poolable) {
        ((Poolable) result).getVerifier().setRecycled(false);
      }
      return result;
    }

    @Override
    public boolean release(T instance) {
      if (instance instanceof Poolable) {
        ((Poolable) instance).getVerifier().setRecycled(true);
      }
      // The resetter runs before the instance is handed back, and the boolean returned is the
      // backing pool's own result.
      resetter.reset(instance);
      return pool.release(instance);
    }
  }
}
