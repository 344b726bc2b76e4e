/*
 * Tries to serve a load from files already in the disk cache, one source key at a time. startNext
 * pairs each key with the helper's signature to look up a cached file, then offers that file to
 * the file model loaders in order. It stops at the first loader whose load data is non-null and
 * whose data class has a load path, and starts that fetcher with this object as its callback.
 * onDataReady and onLoadFailed pass the outcome to the ServerInfo.Callback tagged as disk-cache
 * data, and cancel stops whichever fetcher is current. The key and loader indexes persist between
 * calls, so each startNext call resumes where the last one stopped.
 */
package app.cache;

import java.io.File;
import java.util.List;

import com.bumptech.glide.load.data.DataFetcher;
import model.ModelLoader;
import load.Key;
import load.DataSource;
import trace.Tracer;

class DataCacheGenerator implements ServerInfo, DataFetcher.DataCallback<Object> {

    private final ServerInfo.Callback callback;
    private final HttpRequestTask<?> decodeHelper;
    /**
     * Source key whose cached file is being fetched; both callbacks report it, and onDataReady
     * passes it twice, as the fetched key and as the attempted key.
     */
    private Key currentKey;
    /**
     * Volatile so a cancel running on another thread sees the latest value; it is cleared to null
     * before each loader pass so cancel never stops a fetcher from an earlier file.
     */
    private volatile ModelLoader.LoadData<?> currentLoadData;
    private File cacheFile;
    private int modelLoaderIndex;
    private List<ModelLoader<File, ?>> modelLoaders;
    private final List<Key> sourceKeys;
    /**
     * Starts at -1 because startNext increments before reading, so the first key examined is index
     * 0.
     */
    private int sourceKeyIndex = -1;

    @Override
    public void onDataReady(Object data) {
        this.callback.onDataFetcherReady(this.currentKey, data, this.currentLoadData.fetcher, DataSource.DATA_DISK_CACHE, this.currentKey);
    }

    @Override
    public void onLoadFailed(Exception exception) {
        callback.onDataFetcherFailed(this.currentKey, exception, this.currentLoadData.fetcher, DataSource.DATA_DISK_CACHE);
    }

    @Override
    public void cancel() {
        // Read once into a local so the null check and the cancel act on the same load data even
        // if startNext replaces the field in between.
        ModelLoader.LoadData<?> loadData = this.currentLoadData;
        if (loadData != null) {
            loadData.fetcher.cancel();
        }
    }

    private boolean hasMoreModelLoaders() {
        return (this.modelLoaderIndex < this.modelLoaders.size());
    }

    DataCacheGenerator(List<Key> list, HttpRequestTask<?> decodeHelper, ServerInfo.Callback callback) {
        this.sourceKeys = list;
        this.decodeHelper = decodeHelper;
        this.callback = callback;
    }

    DataCacheGenerator(HttpRequestTask<?> decodeHelper, ServerInfo.Callback callback) {
        // Uses the helper's own cache keys as the source key list.
        this(decodeHelper.getCacheKeys(), decodeHelper, callback);
    }

    // Walks the source keys until a cached file has a loader that can fetch it
    @Override
    public boolean startNext() {
        Tracer.beginSection("DataCacheGenerator.startNext");
        try {
            while (true) {
                boolean started = false;
                // Loaders left over from the current file are tried first; the loop moves to the
                // next key only when they are exhausted or none have been loaded yet.
                if (this.modelLoaders != null && this.hasMoreModelLoaders()) {
                    this.currentLoadData = null;
                    while (!started && this.hasMoreModelLoaders()) {
                        List<ModelLoader<File, ?>> list = this.modelLoaders;
                        int n = this.modelLoaderIndex;
                        this.modelLoaderIndex = n + 1;
                        ModelLoader<File, ?> modelLoader = list.get(n);
                        this.currentLoadData = modelLoader.buildLoadData(this.cacheFile, this.decodeHelper.getWidth(), this.decodeHelper.getHeight(), this.decodeHelper.getOptions());
                        // A loader is skipped when it gives null load data or when its fetcher's
                        // data class has no load path in the helper; the loop then tries the next
                        // loader.
                        if (this.currentLoadData == null || !this.decodeHelper.hasLoadPath(this.currentLoadData.fetcher.getDataClass())) {
                            continue;
                        }
                        started = true;
                        // The fetch reports back through onDataReady or onLoadFailed on this
                        // object.
                        this.currentLoadData.fetcher.loadData(this.decodeHelper.getPriority(), this);
                    }
                    // Returns false when every remaining loader for this file was skipped, and the
                    // next call then finds the loaders exhausted and advances to the next key.
                    // Example: keys [A, B], A not cached, B cached with loaders [L1, L2] where L1
                    // yields null: one call moves the index from -1 to 0 (miss), then to 1 (hit),
                    // skips L1, starts L2 and returns true.
                    return started;
                }
                ++this.sourceKeyIndex;
                // Once past the last key, every later call also returns false, since the index
                // only grows.
                if (this.sourceKeyIndex >= this.sourceKeys.size()) {
                    return false;
                }
                Key key = this.sourceKeys.get(this.sourceKeyIndex);
                DataCacheKey dataCacheKey = new DataCacheKey(key, this.decodeHelper.getSignature());
                File file = this.decodeHelper.getDiskCache().get(dataCacheKey);
                this.cacheFile = file;
                // Cache miss: nothing to fetch for this key, so the loop moves on without touching
                // currentKey or the loader list.
                if (this.cacheFile == null) continue;
                this.currentKey = key;
                this.modelLoaders = this.decodeHelper.getModelLoaders(this.cacheFile);
                // Resetting the index makes the loader branch run for this file on the next pass
                // of the loop.
                this.modelLoaderIndex = 0;
            }
        }
        finally {
            Tracer.endSection();
        }
    }
}
