/*
 * Builds ThreadPoolExecutor instances whose keep-alive is counted in seconds, using a
 * direct-handoff queue when the queue size is 0 and a bounded queue otherwise. One shared default
 * pool is created lazily from Settings and is rebuilt once it has been shut down.
 */
package cn.com.torlario.fox.server.thread;

import cn.com.torlario.fox.server.Settings;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FXExecutorFactory {
	
	/**
	 * The shared pool, read and replaced only inside the synchronized getter.
	 */
	private static ExecutorService defaultExecutorService;
	
	public static synchronized ExecutorService getDefaultCachedThreadPool(){
		// A shut-down pool cannot accept tasks, so a fresh one replaces it.
		if(defaultExecutorService == null || defaultExecutorService.isShutdown()){
			defaultExecutorService = newCachedThreadPool();
		}
		return defaultExecutorService;
	}
	
	public static ExecutorService newCachedThreadPool() {
		Settings settings = Settings.getInstance();
		int corePoolSize = settings.getCorePoolSize();
		int maximumPoolSize = settings.getMaxPoolSize();
		int keepAliveTime = settings.getKeepAliveTime();
		int queueSize = settings.getQueueSize();
		
		BlockingQueue<Runnable> workQueue = null;
		// Size 0 means no queueing: each task goes straight to a thread, and when all
		// maximumPoolSize threads are busy the executor's default policy rejects the task.
		if (queueSize == 0) {
			workQueue = new SynchronousQueue<Runnable>();
		} else {
			workQueue = new ArrayBlockingQueue<Runnable>(queueSize);
		}
		return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue, new FXThreadFactory());
	}
	
	
	/**
	 * Works like the Settings-based variant, but takes explicit limits and hands a name prefix to
	 * the thread factory.
	 */
	public static ExecutorService newCachedThreadPool(String prefixName,int corePoolSize, int maximumPoolSize, int keepAliveTime, int queueSize) {
		BlockingQueue<Runnable> workQueue = null;
		if (queueSize == 0) {
			workQueue = new SynchronousQueue<Runnable>();
		} else {
			workQueue = new ArrayBlockingQueue<Runnable>(queueSize);
		}
		return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue, new FXThreadFactory(prefixName));
	}
}
