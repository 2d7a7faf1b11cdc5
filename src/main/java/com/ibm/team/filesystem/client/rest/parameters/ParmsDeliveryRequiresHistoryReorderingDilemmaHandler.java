package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * determine if it acceptable to reorder the history in order to make it work.
 *
 */

public final class ParmsDeliveryRequiresHistoryReorderingDilemmaHandler implements IParameterWrapper {

	/**
	 * determine if the delivery can continue.
	 * 
	 */
	public String deliveryRequiresHistoryReordering;

	public void validate(String requestName, Object... prefixes) {
		// There is no default here, so the outcome for a null value depends on how inEnum treats
		// null.
		ParmValidation.inEnum(deliveryRequiresHistoryReordering, requestName, new String[] {"continue", "fail", "cancel"}, prefixes, "deliveryRequiresHistoryReordering"); //$NON-NLS-1$

	}

}
