package com.renvinor.components;

import com.renvinor.cache.CompressedMemoryCache;
import com.renvinor.cache.PersistentCache;
import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.layers.Layers;
import com.renvinor.renderers.MapRenderers;
import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.tasks.TaskPoolThreadFactory;
import com.renvinor.utils.LongHashMap;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Container of all map components.
 */
public class Components {
	public final RetrievingTileSet retrievingTiles;
	public final TextureMemoryCache textureMemoryCache;
	public final CompressedMemoryCache compressedMemoryCache;
	public final PersistentCache persistentCache;
	public final CancelableThreadPoolExecutor rasterTaskPool;
	public final CancelableThreadPoolExecutor vectorTaskPool;
	
	public final Layers layers;
	public final Constraints constraints;
	public final Options options;
	public final MapRenderers mapRenderers;
	
	public Components() {
		retrievingTiles = new RetrievingTileSet();
		textureMemoryCache = new TextureMemoryCache();
		compressedMemoryCache = new CompressedMemoryCache();
		persistentCache = new PersistentCache();
		// One worker and a queue of one: with both full, further submissions are handed to the
		// executor's rejection policy, which keeps them in its pending list by priority.
		rasterTaskPool = new CancelableThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1), new TaskPoolThreadFactory("General"));
		// Sized like the raster pool but kept separate, so vector tasks and raster tasks do not
		// wait on each other.
		vectorTaskPool = new CancelableThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1), new TaskPoolThreadFactory("General"));
		
		// These receive this partly built container, so they must only use fields assigned above;
		// Options reads the caches, and MapRenderers the options, in their constructors.
		layers = new Layers(this);
		constraints = new Constraints(this);
		options = new Options(this);
		mapRenderers = new MapRenderers(this);
	}
	
	
	/**
	 * Shared data structure for tracking the currently loading tile.
	 */
	public static class  RetrievingTileSet{

		/**
		 * Shared placeholder value; only the presence of a key matters, so one object serves every
		 * entry.
		 */
		private static Object marker=new Object();
		private LongHashMap<Object> tiles;

		public RetrievingTileSet(){
			tiles=new LongHashMap<Object>();
		}

		/**
		 * Adds tile retrieving task
		 */
		public synchronized void add(long tileId){
			tiles.put(tileId, marker);
		}

		/**
		 * Removes tile retrieving task
		 */
		public synchronized void remove(long tileId){
			tiles.remove(tileId);
		}

		/**
		 * Synchronized like add and remove, so a check sees either the state before or after a
		 * concurrent update.
		 */
		public synchronized boolean contains(long tileId){
			return tiles.containsKey(tileId);
		}
	}
}
