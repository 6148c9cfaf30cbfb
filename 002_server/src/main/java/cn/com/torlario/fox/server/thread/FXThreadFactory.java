/*
 * Creates FXThread instances named by a prefix and a running number starting at 1, such as
 * fx-pool-1 and fx-pool-2 with the default prefix. The atomic counter keeps the numbers distinct
 * across concurrent calls.
 */
package cn.com.torlario.fox.server.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class FXThreadFactory implements ThreadFactory {

	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String prefixName;

	public FXThreadFactory() {
		this("fx-pool");
	}

	public FXThreadFactory(String prefixName) {
		this.prefixName = prefixName;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new FXThread(null, r, prefixName + "-" + threadNumber.getAndIncrement(), 0);
	}
}
