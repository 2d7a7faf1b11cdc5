// Stand-in for the source-control common library: a property change in a current patch.
package com.ibm.team.scm.common;

public interface IPropertyChangeDetail extends IChangeDetail {
	String getPropertyName();

	/** @return the value before, or null when it was added */
	String getBeforeValue();

	/** @return the value after, or null when it was removed */
	String getAfterValue();

	/** @return the kind of property change */
	int getType();
}
