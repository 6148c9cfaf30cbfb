/*
 * Thread subclass whose constructor only forwards group, task, name and stack size.
 */
package cn.com.torlario.fox.server.thread;

public class FXThread extends Thread {

	public FXThread(ThreadGroup group, Runnable target, String name, long stackSize) {
		super(group, target, name, stackSize);
	}	
}
