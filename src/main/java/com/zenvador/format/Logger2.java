/*
 * Prints name-tagged lines to standard output and times phases: start stores the clock, and each
 * lap prints the milliseconds since the previous lap and since start.
 */
package com.zenvador.format;

public class Logger2 {

	public static Logger2 root = new Logger2();
	
	public static Logger2 getLogger(String name) {
		return root.createChild(name);
	}
	
	protected Logger2() {
	}
	
	private long startTime;
	private long lastTime;
	
	public String name;
	protected Logger2(String name) {
		this.name = name;
	}

	public void log(String msg) {
		System.out.println(
				new StringBuilder()
				.append("[")
				.append(name)
				.append("]: ")
				.append(msg)
				.toString());
	}
	
	public Logger2 createChild(String name) {
		return new Logger2(name);
	}
	
	public void start(String msg) {
		log(msg);
		startTime = lastTime = System.currentTimeMillis();
	}
	
	/**
	 * Call start first, or both deltas count from zero and print the raw clock.
	 */
	public void lap(String msg) {
		long time = System.currentTimeMillis();
		log(new StringBuilder(String.valueOf(msg))
				.append("; timeDelta=").append(time - lastTime)
				.append("; time=").append(time - startTime)
				.toString());
		lastTime = time;
	}
}
