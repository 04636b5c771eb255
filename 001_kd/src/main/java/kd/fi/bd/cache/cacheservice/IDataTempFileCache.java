/*
 * Singleton TempFileCache that forwards every call unchanged to the platform's common temp file
 * cache, which CacheFactory supplies once when the class loads. No state is kept here apart from
 * that shared delegate, so callers can use getInstance() and call the methods in any order. Each
 * call behaves exactly as the same call on the platform cache.
 */
package kd.fi.bd.cache.cacheservice;

import java.io.InputStream;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileOutput;

public class IDataTempFileCache implements TempFileCache {

	/**
	 * The delegate is fetched once during static initialisation and is shared by every caller. It
	 * is declared before instance, so it is already set when the singleton is created.
	 */
	private static final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

	private static final IDataTempFileCache instance = new IDataTempFileCache();

	/**
	 * Always returns the same instance, which is created eagerly at class load, so no locking is
	 * needed.
	 */
	public static IDataTempFileCache getInstance() {
		return instance;
	}

	@Override
	public String saveAsUrl(String filename, InputStream in, int timeout) {
		return cache.saveAsUrl(filename, in, timeout);
	}

	@Override
	public String saveAsUrl(String filename, byte[] bytes, int timeout) {
		return cache.saveAsUrl(filename, bytes, timeout);
	}

	@Override
	public String saveAsFullUrl(String filename, InputStream in, int timeout) {
		return cache.saveAsFullUrl(filename, in, timeout);
	}

	@Override
	public String saveAsFullUrl(String filename, byte[] bytes, int timeout) {
		return cache.saveAsFullUrl(filename, bytes, timeout);
	}

	@Override
	public Map<String, String> save(String filename, InputStream in, int timeout) {
		return cache.save(filename, in, timeout);
	}

	@Override
	public Map<String, String> save(String filename, byte[] bytes, int timeout) {
		return cache.save(filename, bytes, timeout);
	}

	@Override
	public InputStream getInputStream(String filename) {
		return cache.getInputStream(filename);
	}

	@Override
	public boolean exists(String filename) {
		return cache.exists(filename);
	}

	@Override
	public void remove(String filename) {
		cache.remove(filename);
	}

	@Override
	public TempFileOutput newOutput(String filename, int size) {
		return cache.newOutput(filename, size);
	}

	/**
	 * compress and filesZip both take a target filename plus an array of stored file names. Each
	 * simply passes them to the delegate with the timeout.
	 */
	@Override
	public String compress(String filename, String[] files, int timeout) {
		return cache.compress(filename, files, timeout);
	}

	@Override
	public String filesZip(String filename, String[] files, int timeout) {
		return cache.filesZip(filename, files, timeout);
	}
}
