/*
 * Decides how encoding upload failures are resolved and records them for the caller. Per-file
 * instructions are keyed by the sandbox path joined with the file path. applyDetailedInstructions
 * resolves each failure whose full path string matches a key and returns the failures left
 * unmatched. The general direction and default-handling flag cover those leftovers, and
 * recordUploadFailures turns failures into DTOs in the caller's list, if one was given.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.operations.IEncodingUploadFailure;
import com.ibm.team.filesystem.client.rest.parameters.ParmsEncodingDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsEncodingErrorInstructions;
import com.ibm.team.filesystem.common.internal.rest.client.resource.EncodingErrorDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FilesystemRestClientDTOresourceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class EncodingErrorHandler {

	/**
	 * Holds one file's instruction and applies it by precedence: skip wins over ignore-encoding,
	 * which wins over alternative encoding.
	 */
	private class EncodingErrorInstruction {
		private boolean skipFile;
		private boolean ignoreEncoding;
		private String alternativeEncoding;
		
		public EncodingErrorInstruction(ParmsEncodingErrorInstructions instruction) {
			// A null Boolean counts as false, so an instruction with neither flag set falls
			// through to the alternative encoding, which may itself be null.
			this.skipFile = instruction.skipFile == null ? false : instruction.skipFile.booleanValue();
			this.ignoreEncoding = instruction.ignoreEncoding == null ? false : instruction.ignoreEncoding.booleanValue();
			this.alternativeEncoding = instruction.encoding;
		}
		
		public void handleError(IEncodingUploadFailure failure) {
			if (skipFile) {
				// Skipping is only set for non-atomic commits; for an atomic commit a skip
				// instruction leaves the failure unchanged.
				if (!failure.isAtomicCommit()) { 
					failure.setSkipFailure(true);
				}							
			} else if (ignoreEncoding) {
				failure.setIgnoreEncoding(true);
			} else {
				failure.setAlternativeEncoding(alternativeEncoding);
			}
		}
	}

	private HashMap<String, EncodingErrorInstruction> individualInstructions;
	private List<EncodingErrorDTO> encodingErrorsReported;
	/**
	 * Holds the code from getDirection, one of 0 to 3.
	 */
	private int generalInstruction;
	private boolean performDefaultHandling;

	/**
	 * encodingDilemmaHandler must be non-null because its fields are read directly; a null
	 * performDefaultHandling counts as true.
	 */
	public EncodingErrorHandler(ParmsEncodingDilemmaHandler encodingDilemmaHandler, List<EncodingErrorDTO> encodingErrorsReported) {		
		this.encodingErrorsReported = encodingErrorsReported;
		this.generalInstruction = getDirection(encodingDilemmaHandler.generalEncodingErrorInstruction);
		performDefaultHandling = encodingDilemmaHandler.performDefaultHandling == null ? true : encodingDilemmaHandler.performDefaultHandling.booleanValue();
		individualInstructions = initializeEncodingInstructions(encodingDilemmaHandler.encodingErrorInstructions);
	}

	/**
	 * Without parameters the general direction is 0, the same code that "continue" maps to.
	 * Default handling is on and there are no per-file instructions.
	 */
	public EncodingErrorHandler(List<EncodingErrorDTO> encodingErrorsReported) {		
		this.encodingErrorsReported = encodingErrorsReported;
		this.generalInstruction = 0;
		performDefaultHandling = true;
		individualInstructions = initializeEncodingInstructions(null);
	}
	
	/**
	 * Maps "cancel" to 1, "continue" to 0 and "no" to 3; any other string, including null, gives
	 * 2.
	 */
	private int getDirection(String direction) {
		if ("cancel".equals(direction)) return 1;
		if ("continue".equals(direction)) return 0;
		if ("no".equals(direction)) return 3;
		return 2;
	}

	private HashMap<String, EncodingErrorInstruction> initializeEncodingInstructions(ParmsEncodingErrorInstructions[] encodingErrorInstructions) {
		HashMap<String, EncodingErrorInstruction> instructions = new HashMap<String, EncodingErrorInstruction>();
		if (encodingErrorInstructions != null) {
			for (int i = 0; i < encodingErrorInstructions.length; i++) {
				ParmsEncodingErrorInstructions instruction = encodingErrorInstructions[i];
				// For example, a sandbox path of /sb and a file path of proj/a.txt give the key
				// /sb/proj/a.txt. A later instruction with the same key replaces an earlier one.
				IPath path = new Path(instruction.sandboxPath).append(instruction.filePath);
				path.removeTrailingSeparator();
				instructions.put(path.toString(), new EncodingErrorInstruction(instruction));
			}
		}
		return instructions;
	}

	public boolean isPerformDefault() {
		return performDefaultHandling;
	}

	public int getDirection() {
		return generalInstruction;
	}

	public Collection<? extends IEncodingUploadFailure> applyDetailedInstructions(Collection<? extends IEncodingUploadFailure> failedUploads) {
		// With no per-file instructions the input collection itself is returned, not a copy.
		if (individualInstructions.isEmpty()) {
			return failedUploads;
		}
		
		Collection<IEncodingUploadFailure> failuresWithNoDetailedInstructions = new ArrayList<IEncodingUploadFailure>();
		for (IEncodingUploadFailure failure : failedUploads) {
			ILocation path = failure.getShareable().getFullPath();
			// The match is on the exact string form of the full path, so it must equal a key built
			// in initializeEncodingInstructions.
			EncodingErrorInstruction instruction = individualInstructions.get(path.toString());
			if (instruction == null) {
				failuresWithNoDetailedInstructions.add(failure);
			} else {
				instruction.handleError(failure);
			}
		}
		
		// Matched failures are changed in place and left out of the result, so only unmatched ones
		// reach the general handling.
		return failuresWithNoDetailedInstructions;
	}
	
	public void recordUploadFailures(Collection<? extends IEncodingUploadFailure> failedUploads) {
		// A null report list turns recording into a no-op.
		if (encodingErrorsReported != null) {
			for (IEncodingUploadFailure failure : failedUploads) {
				encodingErrorsReported.add(translate(failure));
			}
		}
	}

	public static EncodingErrorDTO translate(IEncodingUploadFailure failure) {
		EncodingErrorDTO failedUpload = FilesystemRestClientDTOresourceFactory.eINSTANCE.createEncodingErrorDTO();
		failedUpload.setShareable(CoreUtil.translateShareable(failure.getShareable()));
		failedUpload.setMalformedContent(failure.isMalformedContent());
		failedUpload.setUnknownEncoding(failure.isUnknownEncoding()); 
		failedUpload.setAtomicCommit(failure.isAtomicCommit());
		// The predecessor encoding is only set when the failure has an original encoding, so the
		// DTO keeps its own value otherwise.
		if (failure.getOriginalEncoding() != null) {
			failedUpload.setPredecessorEncoding(failure.getOriginalEncoding());
		}
		failedUpload.setEncoding(failure.getEncoding());
		failedUpload.setDirectionProvided(failure.hasDirection());
		return failedUpload;
	}

}
