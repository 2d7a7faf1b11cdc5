package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.util.NLS;

public class ParmsLoadRuleSerializationInstructions implements IParameterWrapper  {
	/**
	 * Comments (ini file style) to prepend to the file.  (e.g. { "; This is a generated load rule", "; The rest of these comments describe..." })
	 */
	public String[] comments;

	/**
	 * The folder to save the file to.
	 *
	 * Required if the intent is to save the load rule.
	 */
	public String resultFolder;

	/**
	 * The file name that, modulo collision avoidance, is the name the file will have.
	 *
	 * Required if resultFolder specified.
	 */
	public String preferredFileName;
	
	/**
	 * Default is true (use the name).
	 */
	public Boolean useComponentName;
	
	/**
	 * Default is true (use the path).
	 */
	public Boolean useRepositoryPath;
	
	/**
	 * Optional override of the eclipse project option. May be "none", "import_projects", "create_projects"
	 */
	public String eclipseOptionOverride;

	/**
	 * Both Boolean flags default to true when null, so callers can read them without null checks
	 * afterwards.
	 */
	public void validate(String operation, Object... path) {
		if(useComponentName == null){
			useComponentName =  true;
		}
		if(useRepositoryPath == null){
			useRepositoryPath = true;
		}
		// preferredFileName is required with resultFolder and forbidden without it.
		if(resultFolder != null){
			resultFolder = ParmValidation.validCanonicalPath(this.resultFolder, operation, path, "resultFolder");
			ParmValidation.requiredValue(this.preferredFileName, operation, path, "preferredFileName");
		}else if(preferredFileName != null){
			throw new IllegalArgumentException(NLS.bind(Messages.ParmsLoadRuleSerializationInstructions_0, ParmValidation.getParameterName(path, "preferredFileName"), new Object[]{operation}));
		}
		// Only "none", "import_projects" and "create_projects" are accepted; null leaves the
		// project option unchanged.
		if(this.eclipseOptionOverride != null){
			ParmValidation.inEnum(this.eclipseOptionOverride, operation, new String[]{
					"none",
					"import_projects",
					"create_projects"
			}, path, "eclipseOptionOverride");
		}
	}
}
