package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;

/**
 * Parameters for loading one or more files items into a sandbox.
 *
 *
 * @category SCM
 */
public final class ParmsLoadFiles implements IValidatingParameterWrapper{

	/**
	 * The remote repository to load content from
	 */
	public String repositoryUrl;

	/**
	 * The list of files to load, see ParmsLoadFileRequest for details.
	 */
	public ParmsLoadFileRequest[] toLoad;

	/**
	 * The parameters used to resolve sandbox paths.
	 */
	public ParmsContext pathResolver;

	/**
	 * Parameters that determine behavior when encountering changes in the sandbox and the incoming change set of the flow target.
	 */
	public ParmsSandboxUpdateDilemmaHandler sandboxUpdateDilemmaHandler;

	/**
	 * The LocalChangeDilemmaHandler that controls behavior when the operation encounters local changes.
	 */
	public ParmsLocalChangeDilemmaHandler localChangeDilemmaHandler;

	@Override
	public void validate(String operation, Object... path) {
		// Each request is validated with a path such as toLoad[i], so error messages point at the
		// failing element.
		ParmValidation.requiredValue(this.repositoryUrl, operation, path, "repositoryUrl");
		ParmValidation.requiredValue(this.toLoad, operation, path, "toLoad");
		// An empty toLoad array passes this loop only if requiredValue accepts it; each element
		// must be non-null before its own validate runs.
		for (int i = 0; i < toLoad.length; i++) {
			ParmValidation.requiredValue(this.toLoad[i], operation, path, "toLoad", i);
			this.toLoad[i].validate(operation, path, "toLoad", i);
		}
		// The context and both dilemma handlers are optional and are validated only when present.
		if(pathResolver != null){
			pathResolver.validate(operation, path, "pathResolver");
		}
		if(sandboxUpdateDilemmaHandler != null){
			sandboxUpdateDilemmaHandler.validate(operation, path, "sandboxUpdateDilemmaHandler");
		}
		if (localChangeDilemmaHandler != null) {
			localChangeDilemmaHandler.validate(operation, path, "localChangeDilemmaHandler");
		}
	}

}
