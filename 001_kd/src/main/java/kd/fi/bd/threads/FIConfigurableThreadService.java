/*
 * Provides one process-wide thread service named "fi", whose total thread cap comes from
 * OptimizeControlPanel.getThreadPoolMaxSize("fi"). The nested holder class defers building that
 * instance until getInstance is first called, and JVM class initialization runs its initializer
 * once. Subclasses may pass their own pool factory, and log output goes through this class's
 * static logger.
 */
package kd.fi.bd.threads;

import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.fi.bd.util.optimizor.OptimizeControlPanel;

@Deprecated
public class FIConfigurableThreadService 
	extends AbstractConfigurableThreadService 
{
	private static final Log __logger = LogFactory.getLog(FIConfigurableThreadService.class);
		
	/**
	 * The instance is created when this holder class is first loaded, which happens on the first
	 * getInstance call.
	 */
	private static class SingletonHolder {
		private static final FIConfigurableThreadService instance = 
				new FIConfigurableThreadService("fi",OptimizeControlPanel.getThreadPoolMaxSize("fi"));
	}
	
	public static FIConfigurableThreadService  getInstance() {
		return SingletonHolder.instance;
	}
	
	protected FIConfigurableThreadService(String serviceName, Integer totalMaxThreadCnt,
			Function<ThreadPoolInitInfo, ThreadPool> threadPoolFactory) {
		super(serviceName, totalMaxThreadCnt, threadPoolFactory);
	}
	
	protected FIConfigurableThreadService(String serviceName, Integer totalMaxThreadCnt) {
		super(serviceName, totalMaxThreadCnt);
	}
		
	@Override
	protected Supplier<Log> getLogSupplier() {
		return ()->__logger;
	}
}
