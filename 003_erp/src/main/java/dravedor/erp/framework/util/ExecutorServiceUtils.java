/*
 * Wraps one shared thread pool behind static methods. initialize must run before execute, submit
 * or invokeAll; each of those calls check first and throws an ERPException if the pool is absent
 * or shut down. The ForkJoinTask overloads skip that pool and use the JVM-wide common
 * ForkJoinPool, so they work even before initialize. shutdown interrupts running work and clears
 * the field, after which initialize may create a fresh pool.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ExecutorService提供异步执行工作单元、管理工作单元队列
 * 
 */
public final class ExecutorServiceUtils {

	private ExecutorServiceUtils() {
	}

	/**
	 * Null until initialize runs and again after shutdown; check reports each of these states with
	 * its own message.
	 */
	private static ExecutorService executorService;

	public static void execute(Runnable command) {
		check();
		executorService.execute(command);
	}

	public static Future<?> submit(Runnable task) {
		check();
		return executorService.submit(task);
	}

	public static <T> Future<T> submit(Runnable task, T result) {
		check();
		return executorService.submit(task, result);
	}

	public static <T> Future<T> submit(Callable<T> task) {
		check();
		return executorService.submit(task);
	}

	/**
	 * No check call here, because the task goes to ForkJoinPool.commonPool() rather than
	 * executorService.
	 */
	public static <T> ForkJoinTask<T> submit(ForkJoinTask<T> task) {
		return ForkJoinPool.commonPool().submit(task);
	}

	public static <T> T invoke(ForkJoinTask<T> task) {
		return ForkJoinPool.commonPool().invoke(task);
	}

	public static <T> List<Future<T>> invokeAll(
			Collection<? extends Callable<T>> tasks) throws InterruptedException {
		check();
		return executorService.invokeAll(tasks);
	}

	private static void check() {
		if (null == executorService)
			throw new ERPException(ERPExceptionType.ERROR, "执行线程池未初始化");
		if (executorService.isShutdown())
			throw new ERPException(ERPExceptionType.ERROR, "执行线程池已关闭");
	}

	/**
	 * Throws if a pool already exists, so re-creating the pool needs shutdown first.
	 */
	public static synchronized void initialize() {
		// Zero core threads plus a SynchronousQueue means no task waits in a queue; once all
		// threads are busy (for 8 processors, 40), the default abort policy rejects further
		// submissions.
		if (null == executorService) {
			// 防止任务创建后进入队列等待执行
			// 核心线程为0/最大线程数为CPU核心数*5/空闲线程超过60s销毁/使用同步队列
			executorService = new ThreadPoolExecutor(0, Runtime.getRuntime()
					.availableProcessors() * 5, 60L, TimeUnit.SECONDS,
					new SynchronousQueue<Runnable>());
		} else {
			throw new ERPException("线程池状态错误，无法初始化");
		}
	}

	/**
	 * Returns quietly if no pool exists. A live pool gets shutdownNow, which interrupts running
	 * tasks and drops unstarted ones; an already shut-down pool is just cleared.
	 */
	public static synchronized void shutdown() {
		if (null == executorService)
			return;
		if (!executorService.isShutdown()) {
			// 尝试关闭进行中的任务后关闭执行器
			executorService.shutdownNow();
			executorService = null;
		} else {
			executorService = null;
		}
	}
}
