/*
 * Converts magic patterns between the local content examiner and REST objects. getMagic reads the
 * current examiner's matchers and maps each to a MagicDTO. postMagic turns posted entries into
 * MagicPatterns, saves them through a new examiner at the posted location and then makes that
 * examiner the default.
 */
package com.ibm.team.filesystem.client.internal.rest;

import com.ibm.team.filesystem.client.internal.magic.LocalContentExaminer;
import com.ibm.team.filesystem.client.internal.magic.MagicPattern;
import com.ibm.team.filesystem.client.internal.rest.util.CoreUtil;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMagicList;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FilesystemRestClientDTOresourceFactory;
import com.ibm.team.filesystem.common.internal.rest.client.resource.MagicDTO;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class MagicUtil {

	public static MagicDTO[] getMagic(IProgressMonitor monitor) {
		// The cast throws ClassCastException if the singleton is some other implementation.
		LocalContentExaminer ex = (LocalContentExaminer) LocalContentExaminer.getInstance();
		List<MagicPattern> patterns = ex.getMatchers(monitor);
		// One DTO per pattern, kept in the examiner's list order.
		MagicDTO[] toReturn = new MagicDTO[patterns.size()];
		int i = 0;
		for(MagicPattern pat : patterns) {
			toReturn[i++] =  translate(pat);
		}
		return toReturn;
	}

	private static MagicDTO translate(MagicPattern pat) {
		MagicDTO dto = FilesystemRestClientDTOresourceFactory.eINSTANCE.createMagicDTO();
		dto.setPattern(pat.getPattern());
		dto.setEncoding(pat.getEncoding());
		dto.setLineDelimiter(CoreUtil.getLineDelimiter(pat.getDelim()));
		dto.setMimeType(pat.getMimeType());
		dto.setBuiltIn(pat.isBuiltIn());
		return dto;
	}
	private static MagicPattern translate(ParmsMagicList.ParmsMagicEntry entry) {
		FileLineDelimiter delim;
		try{
			// A delimiter that CoreUtil rejects with IllegalArgumentException is stored as null
			// instead of failing the whole post.
			delim = CoreUtil.getLineDelimiter(entry.delim);
		} catch(IllegalArgumentException e) {
			delim = null;
		}
		return new MagicPattern(entry.pattern, entry.ignoreCase, entry.mimeType,delim, entry.encoding);
	}

	public static void postMagic(ParmsMagicList parms, IProgressMonitor monitor) throws TeamRepositoryException, IOException {
		ParmsMagicList.ParmsMagicEntry[] patterns = parms.entries;
		// A missing entries array is treated as empty, so an empty matcher list is saved.
		if( patterns == null) {
			patterns = new ParmsMagicList.ParmsMagicEntry[0];
		}
		ArrayList<MagicPattern> toSave = new ArrayList<MagicPattern>(patterns.length);
		for(ParmsMagicList.ParmsMagicEntry entry : patterns) {
			toSave.add(translate(entry));
		}
		LocalContentExaminer newExaminer = new LocalContentExaminer(parms.magicFileLocation);
		try {
			newExaminer.setMatchers(toSave, monitor);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		// Runs only after setMatchers succeeds, so a failed save never makes the new examiner the
		// default.
		newExaminer.makeDefault();
	}
}
