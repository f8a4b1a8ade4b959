/*
 * Keeps a per-user cache of small JSON strings and larger byte blobs on top of three layers:
 * database rows of CacheItem reached through QueryHelper, an access-ordered in-memory map of those
 * rows by key, and a DiskLruCache holding the blob bytes. A blob row stores, in its data field,
 * the lowercase SHA-256 hex name of its disk entry rather than the bytes, with isFile set. Public
 * static methods first resolve the single live instance for the username through getInstance. They
 * then take the shared fair read/write lock, reads under the read lock and writes and deletes
 * under the write lock, before touching the map, the table or the disk cache.
 */
package com.ralvadex.db;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ralvadex.crypto.Hash;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.CacheItem;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.ResourceUtil;
import com.ralvadex.util.SettingsManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Static entry points resolve the instance and hold rwLock; the private instance methods are
 * reached only from callers that already hold it.
 */
public class TransactionCache {
	private static final String CACHE_DIR = "file_cache";
	/**
	 * Caps the in-memory map; it also sizes the map's initial capacity as MAX_ENTRIES + 1.
	 */
	private static final int MAX_ENTRIES = 2000;
	
	public static final byte TRUE = 1, FALSE = 0;

	/**
	 * This class, using its own separate read/write lock.
	 */
	private static ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(true);
	/**
	 * Holds one user's cache at a time; getInstance replaces it when a different username is asked
	 * for.
	 */
	private static TransactionCache instance = null;
	
	private Context context;
	/**
	 * Absolute path <base>/file_cache/<username>, used to recreate the directory and to measure
	 * free space.
	 */
	private String cacheDirectory = null;
	private String username = null;
	/**
	 * Stays null if DiskLruCache.open failed in the constructor.
	 */
	private DiskLruCache diskCache = null;
	
	/**
	 * The third constructor argument true makes iteration follow access order, so each get or put
	 * moves a key to the end and the eldest entry is the least recently used key.
	 */
	private Map<String, List<CacheItem>> softCache = new LinkedHashMap<String, List<CacheItem>>(MAX_ENTRIES + 1, .75F, true) {
		private static final long serialVersionUID = 1L;

		// This method is called just after a new entry has been added
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<CacheItem>> eldest) {
            // Runs after each put; with the >= test, a put that brings the size to 2000 evicts the
            // eldest entry, leaving at most 1999 entries after any insertion.
            return size() >= MAX_ENTRIES;
        }
    };
	
	private TransactionCache(Context context, String username) {
		// Rejects a null or empty username before any directory is built, because the username
		// becomes a path segment.
		if (TextUtils.isEmpty(username)) {
			throw new IllegalArgumentException("Username null/empty.");
		}
		this.context = context;
		this.username = username;
		
		String cacheLocation = null;
		String storageState = Environment.getExternalStorageState();
		File externalDir = context.getExternalFilesDir(null);
		// Uses the app's external files directory when it exists and storage is mounted, otherwise
		// the internal files directory.
		if (externalDir != null && Environment.MEDIA_MOUNTED.equals(storageState)) {
			cacheLocation = externalDir.getAbsolutePath();
		} else {
			cacheLocation = context.getFilesDir().getAbsolutePath();
		}
		// For example, base "/data/files" and username "u1" give "/data/files/file_cache/u1".
		String cachePath = cacheLocation + '/' + CACHE_DIR + '/' + username;
		cacheDirectory = cachePath;
		File cacheDir = new File(cachePath);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// The setting is shifted left by 20, i.e. treated as megabytes; a value of 50 gives
		// 52,428,800 bytes.
		long maxCacheSize = ((long) SettingsManager.getCacheSize(context).intValue()) << 20;
		try {
			// App version 1 and one value per entry, so every entry is read and written through
			// stream index 0.
			diskCache = DiskLruCache.open(cacheDir, 1, 1, maxCacheSize);
		} catch (IOException e) {
			// Construction still completes; diskCache stays null and the disk-based methods depend
			// on it being set.
			Log.e(LogUtil.getTag(), "Could not setup diskLRUCache : ", e);
			e.printStackTrace();
		}
		if (rwLock == null) {
			rwLock = new ReentrantReadWriteLock();
		}
	}
	
	/**
	 * Only one instance exists at a time, also when several threads ask at once. Asking for a
	 * different username drops the previous user's memory map and opens a new disk cache in that
	 * user's directory.
	 */
	private static synchronized TransactionCache getInstance(Context context, String username) {
		// Builds a new instance on first use or when the username changes; a repeated call with
		// the same username returns the existing one.
		if (instance == null || !instance.username.equals(username)) {
			if (instance != null) {
				DiskLruCache oldCache = instance.diskCache;
				// Clears the old map and nulls the instance under the write lock, then closes the
				// old disk cache so its journal is released before the new user's cache opens.
				removeFromMemory(context, instance.username);
				if (oldCache != null) {
					try {
						oldCache.close();
					} catch (IOException e) {
						Log.e(LogUtil.getTag(), "Could not close diskLRUCache : ", e);
					}
				}
			}
			instance = new TransactionCache(context, username);
		}
		return instance;
	}
	
	/**
	 * Reports the DiskLruCache's tracked byte count; if no disk cache is open, it sums the lengths
	 * of the files directly in the user directory, without descending into subdirectories.
	 */
	public static long getUserCacheSize(Context context, String username) {
		TransactionCache tCache = getInstance(context, username);
		if (tCache != null) {
			DiskLruCache fileCache = tCache.diskCache;
			if (fileCache != null) {
				return fileCache.size();
			}
		}
		
		File cacheDir = new File(tCache.cacheDirectory);
		if (cacheDir.exists()) {
			File[] files = cacheDir.listFiles();
			long confirmedSize = 0;
			if (files != null) {
				for (File f : files) {
					confirmedSize += f.length();
				}
			}
			return confirmedSize;
		}
		return 0;
	}
	
	/**
	 * Returns the remaining budget, max size minus used; for example, 50 MB max with 20 MB used
	 * gives 30 MB. Without a disk cache it falls back to the file system's usable space.
	 */
	public static long getFreeSpace(Context context, String username) {
		TransactionCache tCache = getInstance(context, username);
		if (tCache == null) return 0;
		if (tCache.diskCache != null) {
			return tCache.diskCache.getMaxSize() - tCache.diskCache.size();
		}
		File f = new File(tCache.cacheDirectory);
		return f.getUsableSpace();
	}
	
	/**
	 * The requested size is clamped by getUsableSize first; nothing changes when no disk cache is
	 * open.
	 */
	public static void setCacheSize(Context context, String username, long maxCacheSize) {
		TransactionCache tCache = getInstance(context, username);
		if (tCache == null) return;
		if (tCache.diskCache != null) {
			tCache.diskCache.setMaxSize(tCache.getUsableSize(maxCacheSize));
		}
	}
	
	/**
	 * Clamps a proposed size to the device: usable 500,000,000 and proposed 600,000,000 give
	 * 500,000,000 - 1,024,000 = 498,976,000.
	 */
	public long getUsableSize(long proposedSize) {
		File f = new File(cacheDirectory);
		long maxSize = f.getUsableSpace();
		long MIN_SPACE_REQUIRED = 1000 * 1024;
		if (proposedSize > maxSize) {
			proposedSize = maxSize - MIN_SPACE_REQUIRED;
		}
		// The floor is applied last, so proposed 100,000 becomes 1,024,000 even when usable space
		// is smaller; usable 1,500,000 with proposed 2,000,000 gives 476,000, then 1,024,000.
		if (proposedSize < MIN_SPACE_REQUIRED) {
			proposedSize = MIN_SPACE_REQUIRED;
		}
		Log.e(LogUtil.getTag(), "Has usable size " + proposedSize);
		return proposedSize;
	}
	
	/**
	 * May return null when the disk cache could not be opened.
	 */
	public static DiskLruCache getFileCache(Context context, String username) {
		TransactionCache tCache = getInstance(context, username);
		return tCache.diskCache;
	}
	
	/**
	 * Deletes the cache from the memory.
	 */
	public static boolean removeFromMemory(Context context, String username) {
		// Acts only when the live instance belongs to this username and returns false otherwise;
		// the disk cache is not closed here.
		if (instance != null && instance.username.equals(username)) {
			rwLock.writeLock().lock();
			try {
				instance.softCache.clear();
				instance = null;
			} finally {
				rwLock.writeLock().unlock();
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the unique cached version of the data with the given key.
	 * If there is more than one associated item, results are undefined.
	 * This method also checks the "isStale" flag. If the flag is set,
	 * then this method returns null.
	 * @param threshold - time in ms,if the age of the entry in the cache is more than this, 
	 * then it is not returned by this method.
	 * @return null if not found - otherwise the data.
	 */
	
	public static <T> T getCachedItem(Context context, String username, String key,
			Class<T> clazz, long threshold) {
		// Delegates with a Class and no TypeReference, so the Class decides the JSON target type.
		return getCachedItem(context, username, key, clazz, null, threshold);
	}
	
	public static <T> T getCachedItem(Context context, String username, String key,
			TypeReference<T> ref, long threshold) {
		return getCachedItem(context, username, key, null,	ref, threshold);
		
	}
	
	/**
	 * Looks at the first cached row only; a threshold of 0 or less disables the age check.
	 */
	public static <T> T getCachedItem(Context context, String username, String key, 
			Class<T> clazz, TypeReference<T> ref, long threshold) {
		TransactionCache tCache = getInstance(context, username);
        rwLock.readLock().lock();
        T result = null;
        try {
            // The lookup may load from the database and insert into the map while only the read
            // lock is held, which is why the private getResult is synchronized on the instance.
            List<CacheItem> cachedItems = tCache.getResult(key);
            if (cachedItems != null && cachedItems.size() > 0) {
                CacheItem cacheItem = cachedItems.get(0);
                // For example, a threshold of 60,000 ms and a row written 90,000 ms ago count as
                // expired, and null is returned.
                boolean isExpired = (threshold > 0 && (System.currentTimeMillis() - 
                        cacheItem.time.get()) >= threshold);
                if (isExpired || cacheItem.stale.isTrue()) {
                    // Returning from inside try still runs the finally block, so the read lock is
                    // released.
                    return null;
                }
                // A Class wins over a TypeReference; empty data leaves the result null rather than
                // parsing an empty string.
                if (clazz != null) {
                	if (!cacheItem.data.isEmpty()) {
                		result = JsonUtil.fromJson(clazz, cacheItem.data.get());
                	}
                } else if (ref != null) {
                	if (!cacheItem.data.isEmpty()) {
                    	result = JsonUtil.fromJson(ref, cacheItem.data.get());
                	}
                } else {
                	Log.w(LogUtil.getTag(), "Type not given.");
                }
            }
        } finally {
            rwLock.readLock().unlock();
        }
        return result;
    }
	
	/**
	 * Gets cached items, but does not attempt to parse them into JSON.
	 */
	public static List<CacheItem> getResult(Context context, String username, String key) {
		// Returns the same list object that the memory map holds, so callers see and share it.
		TransactionCache tCache = getInstance(context, username);
		rwLock.readLock().lock();
        try {
        	return tCache.getResult(key);
        } finally {
            rwLock.readLock().unlock();
        }
	}
	
	/**
	 * Gets cached items, but does not attempt to parse them into JSON.
	 */
	private synchronized List<CacheItem> getResult(String key) {
		if (key == null) return null;
		// A key that is present but holds an empty list falls through to the database, so a stored
		// empty result does not count as a hit.
		if (softCache.containsKey(key) && softCache.get(key).size() > 0) {
			List<CacheItem> result = softCache.get(key);
			Log.d(LogUtil.getTag(), "Key : " + key + " , Value in memory : " + result.get(0).data);
			return result;
		}
		// A non-null result is cached even when empty, which the size check above makes re-query
		// on the next call.
		List<CacheItem> items = QueryHelper.list(context, CacheItem.class, key);
		if (items != null) {
			softCache.put(key, items);
		}
		return items;
	}
	
	/**
	 * returns true if the key exists, regardless of whether stale or not.
	 */
	public static boolean exists(Context context, String username, String key) {
		// Ignores both the stale flag and the row's age, unlike getCachedItem.
		List<CacheItem> items = getResult(context, username, key);
		if (items != null && items.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Stores the JSON as a non-file row stamped with the current time and replaces the key's
	 * memory entry.
	 */
	public static void putSmallStuffInCache(Context context, String username, String key, String jsonData) {
	    TransactionCache tCache = getInstance(context, username);
		rwLock.writeLock().lock();
		try {
		    tCache.putSmallItemInCache(key, jsonData, false, System.currentTimeMillis());
		    Log.d(LogUtil.getTag(), "Put into cache : key : " + key + ", data: " + jsonData);
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns false for an empty key or when external storage is not mounted, whichever base
	 * directory this user's cache uses.
	 */
	public static boolean putDataInFileCache(Context context, String username, String key, byte[] data) {
		boolean result = true;
		TransactionCache tCache = getInstance(context, username);

		String storageState = Environment.getExternalStorageState();
		if (TextUtils.isEmpty(key) || !Environment.MEDIA_MOUNTED.equals(storageState)) {
			return false;
		}
		
		try {
			File cacheDir = new File(tCache.cacheDirectory);
			if (!cacheDir.exists()) {
			    cacheDir.mkdirs();
			}
			// The disk entry name is the lowercased hex SHA-256 of the key's ASCII bytes, so
			// writing the same key again targets the same entry.
			String cacheDirName = Hash.sha256()
					.putBytes(key.getBytes(Charset.forName("US-ASCII")))
			        .hash().asHex().toLowerCase();
			DiskLruCache.Editor editor = tCache.diskCache.edit(cacheDirName);
			OutputStream bos = editor.newOutputStream(0);
			try {
				bos.write(data);
				// The row is upserted after the bytes are written but before commit; the write
				// lock covers only the row update, not the disk write.
				rwLock.writeLock().lock();
			    try {
			        tCache.putSmallItemInCache(key, cacheDirName, true, System.currentTimeMillis());
			        Log.d(LogUtil.getTag(), "Document with key : " + key + ". Stored in cache : " + 
			                cacheDirName);
			    } finally {
			       rwLock.writeLock().unlock();
			    }
			} catch (Exception e) {
			    result = false;
				if (bos != null) {
					bos.close();
				}
				// Abort discards the partial entry so a failed write leaves no readable value for
				// that name.
				editor.abort();
				Log.e(LogUtil.getTag(), "Error while writing file to cache : ", e);
			}
			// Commit runs only on success and makes the entry visible to get.
			if (result) {
				bos.close();
				editor.commit();
			}
		} catch (Exception e2) {
			result = false;
			Log.e(LogUtil.getTag(), "Error while writing file to cache : ", e2);
		}
		return result;
	}
	
	/**
	 * @return null if file not found else the bytes.
	 */
	public static byte[] getDataInFileCache(Context context, String username, String key) {
		String storageState = Environment.getExternalStorageState();
		if (TextUtils.isEmpty(key) || !Environment.MEDIA_MOUNTED.equals(storageState)) {
			return null;
		}
    	try {
        	// getResult takes and releases the read lock itself, so this read lock is acquired
        	// afterwards and held through the disk read.
        	List<CacheItem> result = getResult(context, username, key);
        	rwLock.readLock().lock();
    		if (result != null && result.size() != 0) {
    			CacheItem localResult = null;
    			for (CacheItem cacheItem : result) {
    				// Picks the first file row; JSON rows for the same key are skipped.
    				if (cacheItem.isFile.isTrue()) {
    					localResult = cacheItem;
    					break;
    				}
    			}
				if (localResult != null) {
					// The row's data is the hashed entry name written by putDataInFileCache.
					String cacheFileName = localResult.data.get().toLowerCase();
					TransactionCache tCache = getInstance(context, username);
					Log.d(LogUtil.getTag(), "diskCache get name " + cacheFileName);
	    			// If the entry is missing, get yields no snapshot and the resulting exception
	    			// is caught by the outer handler, which returns null.
	    			InputStream is = new BufferedInputStream(tCache.diskCache.get(cacheFileName)
	    					.getInputStream(0));
	    			// Reads in 512 KiB chunks into a buffer of the same initial capacity.
	    			ByteArrayOutputStream bos = new ByteArrayOutputStream(512 * 1024);
	    			byte[] temp = new byte[512 * 1024];
	    			int total = 0;
	    			try {
	    				for (int bytesRead; (bytesRead = is.read(temp)) != -1;) {
				    		bos.write(temp, 0, bytesRead);
				    		total += bytesRead;
				    	}
				    	Log.d(LogUtil.getTag(), "Read " + total + " bytes from cache for key : " + key);
						return bos.toByteArray();
	    			} catch (Exception e) {
	    				Log.e(LogUtil.getTag(), "Error while reading file from cache : ", e);
	    				return null;
	    			} finally {
	    				ResourceUtil.tryClose(is);
	    			}
				}
    		}
    	} catch (Exception e) {
    		Log.e(LogUtil.getTag(), "Error while reading file from cache : ", e);
    	} finally {
    		// The lock is taken inside try after getResult, so if getResult throws there is no
    		// hold; checking the hold count avoids unlocking a lock this thread does not own.
    		if (rwLock.getReadHoldCount() > 0) {
    			rwLock.readLock().unlock();
    		}
    	}
		return null;
	}
	
	/**
	 * Upsert. The first existing row for the key is reused and its data, isFile and time are
	 * overwritten and stale cleared; a new row starts with stale false. Afterwards memory holds
	 * only this one row for the key.
	 */
	private void putSmallItemInCache(String key, String data, boolean isFile, long time) {
	    CacheItem cacheItem = null;
        // Reads the database rather than memory, so an existing row is updated in place and keeps
        // its id.
        List<CacheItem> result = QueryHelper.list(context, CacheItem.class, key);
        if (result != null && result.size() > 0) {
            cacheItem = result.get(0);
            cacheItem.data.set(data);
            cacheItem.isFile.set(isFile);
            cacheItem.time.set(time);
            cacheItem.stale.set(false);
        } else {
            // A new row gets id 0L with stale set to false.
            cacheItem = new CacheItem(0L, key, username,
                    isFile, data, time, false);
        }
	    QueryHelper.save(context, cacheItem);
	    // Put the newly saved item into the in-memory cache
	    List<CacheItem> newData = Collections.singletonList(cacheItem);
	    softCache.put(key, newData);
	}
	
    /**
     * Builds an "_id NOT IN (...)" clause; ids {3,7} with doAdd false give "_id NOT IN (3,7)",
     * doAdd prefixes " AND ", and null or empty ids give "".
     */
    private static String getNotSelection(Iterable<Long> ids, boolean doAdd) {
        String selection = "";
        if (ids != null && ids.iterator().hasNext()) {
            StringBuilder idStr = new StringBuilder((doAdd ? " AND " : selection) + "_id" + 
                    " NOT IN (");
            int i = 0;
            for (Long id : ids) {
                if (i > 0) idStr.append(",");
                idStr.append(id);
                i++;
            }
            idStr.append(")");
            selection = idStr.toString();
        }
        return selection;
    }
	
    public static int invalidateCacheItems(Context context, String username, String cacheKey) {
        // Throws for a null or empty key instead of returning a count.
        if (TextUtils.isEmpty(cacheKey)) {
            throw new IllegalArgumentException("Cache item key cannot be null");
        }
        TransactionCache tCache = getInstance(context, username);
        try {
            rwLock.writeLock().lock();
            // Drops the memory entry so the next read reloads rows with stale set and
            // getCachedItem returns null.
            tCache.softCache.remove(cacheKey);
            List<CacheItem> items = QueryHelper.list(context, CacheItem.class, cacheKey);
            int invalidated = 0;
            if (items != null) {
                for (CacheItem ci : items) {
                    ci.stale.set(true);
                    QueryHelper.save(context, ci);
                }
                invalidated = items.size();
            }
            // Returns the number of rows marked stale; an exception is logged and gives -1.
            return invalidated;
        } catch (Exception e) {
            Log.e(LogUtil.getTag(), "Exception when invaliding", e);
        } finally {
            rwLock.writeLock().unlock();
        }
        return -1;
    }
    
	/**
	 * @param cacheItems - these entities are kept; all other file cache items are deleted.
	 */
    public static int deleteCacheItems(Context context, String username, List<CacheItem> cacheItems) {
        // An empty keep-list returns 0 without deleting anything.
        if (cacheItems == null || cacheItems.size() == 0) {
            return 0;
        }
        TransactionCache tCache = getInstance(context, username);
        rwLock.writeLock().lock();
        try {
            return tCache.deleteCacheItems(cacheItems);
        } catch (Exception e) {
            Log.e(LogUtil.getTag(), "Error on delete of cache items : ", e);
            Log.e(LogUtil.getTag(), "Cache items which were to be deleted : " + cacheItems);
        } finally {
            rwLock.writeLock().unlock();
        }
        return 0;
    }
    
    private int deleteCacheItems(List<CacheItem> cacheItems) {
        Set<Long> cacheIds = new HashSet<Long>();
        // Remove all the items from memory
        for (CacheItem ci : cacheItems) {
            cacheIds.add(ci.id.get());
            // Kept keys are evicted from memory too, so their next read comes from the database.
            softCache.remove(ci.key.get());
        }
        int deleted = 0;
        
        // For kept ids {3,7} this selects "_id NOT IN (3,7) AND is_file = 1", so JSON rows are
        // never deleted here.
        String selection = getNotSelection(cacheIds, false) + " AND is_file = 1";
        String[] projection = { "_id", "data" };
        List<CacheItem> rest = QueryHelper.query(context, CacheItem.class, projection, selection, null, null);
        if (rest != null) {
            for (CacheItem ci : rest) {
                try {
                    // The disk entry is removed before its row; if either step throws, the row is
                    // not counted and the loop moves on.
                    diskCache.remove(ci.data.get());
                    QueryHelper.delete(context, ci);
                    deleted++;
                } catch (Exception e) {
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        cacheIds.remove(ci.id.get());
                    }
                }
            }
        }
        return deleted;
    }
	
    /**
     * Exact-key delete; groupDelete defaults to false.
     */
    public static int deleteCacheItems(Context context, String username, String cacheKey) {
        return deleteCacheItems(context, username, cacheKey, false);
    }
    
    /**
     * Deletes all file cache items whose key matches
     * the given cacheKey. If groupDelete is true, then anything
     * with key LIKE cacheKey+'%' is removed.
     */
    public static int deleteCacheItems(Context context, String username, String cacheKey,
            boolean groupDelete) {
        if (TextUtils.isEmpty(cacheKey)) {
            return 0;
        }
        
        TransactionCache tCache = getInstance(context, username);
        rwLock.writeLock().lock();
        try {
            return tCache.deleteCacheItems(cacheKey, groupDelete);
        } catch (Exception e) {
            Log.d(LogUtil.getTag(), "Error on delete of cache items : ", e);
            Log.d(LogUtil.getTag(), "Cache items which were to be deleted : " + cacheKey);
        } finally {
            rwLock.writeLock().unlock();
        }
        return -1;
    }
    
    private int deleteCacheItems(String cacheKey, boolean groupDelete) {
        softCache.remove(cacheKey);
        int deleted = 0;
        
        CacheItem ci = new CacheItem();
        String[] projection = { "_id", ci.data.name() };
        // With groupDelete the key is a LIKE prefix: key "doc" becomes the argument "doc%", and
        // any % or _ already in the key also acts as a wildcard.
        String selection = ci.key.name() + (groupDelete ? " LIKE ?" : " = ?") + " AND " +
                ci.isFile.name() + " = " + 1;
        String[] selectionArgs = { (groupDelete ? cacheKey + "%" :  cacheKey) };
        
        List<CacheItem> rest = QueryHelper.query(context, CacheItem.class, projection, selection, 
                selectionArgs, null);
        if (rest != null) {
            for (CacheItem cacheItem : rest) {
                try {
                    diskCache.remove(cacheItem.data.get());
                    QueryHelper.delete(context, cacheItem);
                    deleted++;
                } catch (Exception e) {}
            }
        }
        return deleted;
    }
    
    /**
     * Deletes file entries older than expiryTime under the write lock and returns how many were
     * removed.
     */
    public static int purgeCacheItems(Context context, String username, long expiryTime) {
        TransactionCache tCache = getInstance(context, username);
        rwLock.writeLock().lock();
        try {
            return tCache.purge(expiryTime);
        } finally {
            rwLock.writeLock().unlock();
        }
    }
    
    private int purge(long expiryTime) {
        // Clears the whole memory map, JSON entries included, although only file rows are deleted
        // below.
        softCache.clear();
        String[] projection = { "_id", "data" };
        // time holds System.currentTimeMillis values, so expiryTime = now - 86,400,000 removes
        // file rows written more than a day ago.
        String where = "time < ? AND is_file = 1";
        String[] whereArgs = { Long.toString(expiryTime) };
        List<CacheItem> purgeItems = QueryHelper.query(context, CacheItem.class, 
                projection, where, whereArgs, null);
        int deleted = 0;
        if (purgeItems != null) {
            for (CacheItem ci : purgeItems) {
                try {
                    diskCache.remove(ci.data.get());
                    QueryHelper.delete(context, ci);
                    deleted++; 
                } catch (Exception e) {}
            }
        }
        return deleted;
    }
    
}
