package com.zenriza.engine.core.module.classloader;

/**
 * Gives the class loader of a module. This engine has a single class path, so every module name
 * (and a null one) gives the thread's context class loader, or this class's loader.
 */
public class ClassLoaderServiceProvider {

	private static final ClassLoaderServiceProvider INSTANCE = new ClassLoaderServiceProvider();

	/** Failure to give a module's class loader. */
	public static class ClassLoaderServiceException extends Exception {
		private static final long serialVersionUID = 1L;

		public ClassLoaderServiceException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static ClassLoaderServiceProvider instance() {
		return INSTANCE;
	}

	public ClassLoader getClassLoader(String module) throws ClassLoaderServiceException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : ClassLoaderServiceProvider.class.getClassLoader();
	}

	/** The loader of the module, for loading className from it. */
	public ClassLoader getClassLoader(String module, String className) throws ClassLoaderServiceException {
		return getClassLoader(module);
	}
}
