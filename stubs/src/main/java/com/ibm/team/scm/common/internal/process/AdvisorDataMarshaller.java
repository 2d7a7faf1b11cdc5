// Stand-in for the source-control common library: carries the data of advisor problems between client and server.
package com.ibm.team.scm.common.internal.process;

public class AdvisorDataMarshaller {
	/** The data of a problem and its text form. */
	public static class AdvisorData<T> {
		public T data;
		public String text;
	}

	/** Makes the objects that the data of a problem refers to, with a class loader of the side reading it. */
	public abstract static class ClassInstantiator {
		private final ClassLoader classLoader;

		protected ClassInstantiator(ClassLoader classLoader) {
			this.classLoader = classLoader;
		}

		/** @return the repository or other origin the description names, or null */
		public abstract Object createOrigin(String description);
	}
}
