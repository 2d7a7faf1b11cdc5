/*
 * Batches property changes for several files together with optional handlers for dilemmas the
 * operation may raise and an optional pre-operation refresh. validate requires the change array,
 * then requires and validates each entry in order, stopping at the first failure. Afterwards it
 * validates each handler and the refresh, but only those that are set.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

public final class ParmsResourcePropertyUpdates implements IValidatingParameterWrapper {

	public ParmsResourcePropertyChange[] resourcePropertyChanges;
	public ParmsBackupDilemmaHandler backupDilemmaHandler;
	public ParmsLineDelimiterDilemmaHandler lineDelimiterDilemmaHandler; // Only needed with Line Delimiters
	public ParmsInvalidPropertiesDilemmaHandler invalidPropertiesDilemmaHandler;
	public ParmsInvalidMimeTypeDilemmaHandler invalidMimeTypeDilemmaHandler;
	public ParmsPreOperationRefresh preOpRefresh;


	@Override
	public void validate(String requestName, Object... parameterName) {
		ParmValidation.requiredValue(resourcePropertyChanges, requestName, parameterName, "resourcePropertyChanges");

		// Each entry is validated with a name plus its index i, so an error points at the failing
		// element; the third entry, for example, is reported with index 2. Entry validation also
		// canonicalizes that entry's paths in place.
		for (int i = 0; i < resourcePropertyChanges.length; i++) {
			ParmValidation.requiredValue(resourcePropertyChanges[i], requestName, parameterName, "resourcePropertyChanges");
			resourcePropertyChanges[i].validate(requestName, "resoucePropertyChanges", i);
		}

		if (lineDelimiterDilemmaHandler != null) {
			lineDelimiterDilemmaHandler.validate(requestName, parameterName, "lineDelimiterDilemmaHandler");
		}
		if (invalidPropertiesDilemmaHandler != null) {
			invalidPropertiesDilemmaHandler.validate(requestName, parameterName, "invalidPropertiesDilemmaHandler");
		}
		if (invalidMimeTypeDilemmaHandler != null) {
			invalidMimeTypeDilemmaHandler.validate(requestName, parameterName, "invalidMimeTypeDilemmaHandler");
		}
		if (backupDilemmaHandler != null){
			backupDilemmaHandler.validate(requestName, parameterName, "backupDilemmaHandler");
		}
		if (preOpRefresh != null) {
			preOpRefresh.validate(requestName, parameterName, "preOpRefresh");
		}
		
	}
}
