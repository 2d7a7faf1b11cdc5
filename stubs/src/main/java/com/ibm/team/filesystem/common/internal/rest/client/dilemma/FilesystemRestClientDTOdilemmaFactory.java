// Stand-in for the file system common library: factory of the REST data types of rest.client.dilemma, with their implementations.
package com.ibm.team.filesystem.common.internal.rest.client.dilemma;

import com.ibm.team.filesystem.common.internal.rest.client.changeset.BackupInShedDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareableDTO;
import java.util.ArrayList;
import java.util.List;

/**
 * Every create call builds a plain Java object with ArrayList fields, not an EMF object as the
 * library's factory returns.
 */
public class FilesystemRestClientDTOdilemmaFactory {
	public static final FilesystemRestClientDTOdilemmaFactory eINSTANCE = new FilesystemRestClientDTOdilemmaFactory();

	public SandboxUpdateDilemmaDTO createSandboxUpdateDilemmaDTO() { return new SandboxUpdateDilemmaDTOImpl(); }

	static class SandboxUpdateDilemmaDTOImpl implements SandboxUpdateDilemmaDTO {
		private final List<BackupInShedDTO> backedUpToShed = new ArrayList<>();
		private final List<ShareableDTO> deletedContentShareables = new ArrayList<>();

		public List<BackupInShedDTO> getBackedUpToShed() { return backedUpToShed; }
		public List<ShareableDTO> getDeletedContentShareables() { return deletedContentShareables; }
	}
}
