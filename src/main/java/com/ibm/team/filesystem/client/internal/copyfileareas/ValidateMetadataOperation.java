/*
 * Checks the on-disk sharing metadata of a copy file area for corruption and writes a report.
 * execute takes the global batching lock, closes any metadata the area has open, then
 * validateMetadata walks the metadata folder depth-first. Each file is sent through heap and
 * B-tree validators and an entry validator chosen by its file name, and the global validator then
 * reports errors that span files. Errors go both to the PrintWriter and into a MultiStatus that
 * getStatus returns. A writer must be set before execute; main supplies a file writer and runs the
 * check from the command line.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.ISharingMetadata;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.copyfileareas.metadata.validator.MetaDatasCollector;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.BTreeContentValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.BTreeValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.ChangedInfosMapValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.DiskBackedHashMapEntriesValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.DiskBackedHashMapValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.HeapValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.InverseItemInfoMapValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.InverseSharingDescriptorsMapValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.ItemInfoMapValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.LoadedComponentsMapValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.LocalConflictsMapValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.MetaMetaMapValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.SharingDescriptorsMapValidator;
import com.ibm.team.filesystem.client.internal.core.SharingMetadataFactory;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.operations.IMetadataValidateOperation;
import com.ibm.team.internal.repository.rcp.util.RAFWrapper;
import com.ibm.team.scm.common.LocaleUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class ValidateMetadataOperation extends FileSystemOperation implements IMetadataValidateOperation {

    /**
     * Map key for the fallback entry validator, used for files that match no dedicated validator.
     */
    private static final String DEFAULT_VALIDATOR_KEY = "<DEFAULT>";
    /**
     * Also used for numbered variants such as .changedinfos.<n>.dat, as is the conflicts key
     * below.
     */
    private static final String CHANGEDINFOS_VALIDATOR_KEY = ".changedinfos.dat";
    private static final String LOCAL_CONFLICTS_VALIDATOR_KEY = ".conflicts.dat";
    private ILocation cfaRoot; // path to the workspace
    private ILocation metadataPath;
	/**
	 * Rebuilt on every validateMetadata call: a MetaDatasCollector writing to the writer when dump
	 * mode is on, a plain GlobalMetadataValidator otherwise.
	 */
	private GlobalMetadataValidator globalMetadataValidator;
	private static final String SCM_FLAG_IS_COMPLETE = ".isComplete";
	/**
	 * Result of the last execute; null until validateMetadata has returned.
	 */
	private IStatus status;
	private boolean reportDump;
	private PrintWriter writer;


    public  ValidateMetadataOperation(ILocation cfaRoot, ILocation metadataPath) {
        super(null);
        this.cfaRoot=cfaRoot;
        this.metadataPath = metadataPath;
    }

    @Override
    public void execute(IProgressMonitor monitor) throws FileSystemException {
    	 // All report output goes to the writer, so its absence is caught before the lock is
    	 // taken.
    	 if (writer == null) {
             throw new IllegalStateException("Missing writer")
;         }
         ICopyFileArea cfa = ICopyFileAreaManager.instance.getExistingCopyFileArea(cfaRoot);
         ISharingMetadata metadata = null;
         if (cfa != null && cfa instanceof CopyFileArea) {
             metadata = ((CopyFileArea)cfa).internalGetMetadata();
         }
         // All 100 units go to validateMetadata, which subdivides them itself.
         SubMonitor progress = SubMonitor.convert(monitor, 100); // good approximation of the real amount of data is hard to get. We do a little bit, the rest is used for the last step
         AbstractLock rule = GlobalLock.INSTANCE;
         try {
             // get global lock
             rule = CopyFileAreaStore.beginBatching(rule, null);
             // The metadata is closed only after the lock is held.
             if (metadata != null) {
                 metadata.close();
             }
             try {
				status = validateMetadata(metadataPath,progress.newChild(100));
			} catch (IOException e) {
				throw new FileSystemException(e);
			}
    	 }catch (OperationCanceledException e) {
		// Cancellation propagates as a fresh exception, after the finally block has ended
		// batching.
		throw new OperationCanceledException();
	}finally {
	        if (rule != null) {
	            CopyFileAreaStore.endBatching(rule, null);
	        }
		 }
	        progress.done();
    	
    }
    
	private  IStatus validateMetadata(ILocation metadataPath, IProgressMonitor monitor) throws IOException{
		if(reportDump) {
			globalMetadataValidator = new MetaDatasCollector(writer);
		}else {
			globalMetadataValidator = new GlobalMetadataValidator();
		}
		
		// toVisit and values are parallel stacks: each pending file or folder carries its share of
		// the 1024 progress units, starting with the whole 1024 for the root.
		File rootFile = metadataPath.getAdapter(File.class);
		List<File> toVisit = new ArrayList<File>();
		List<Double> values = new ArrayList<Double>();
		SubMonitor progress = SubMonitor.convert(monitor, 1024);
		double worked = 0;
		double value = 1024;
		int iWorked = 0;
		toVisit.add(rootFile);
		values.add(value);
		MultiStatus ms = new MultiStatus("com.ibm.team.filesystem.client", 0, "Metadata errors", null);
		
		boolean caseSensitive = metadataPath.isCaseSensitive();
		
		HeapValidator hv = null;
		BTreeContentValidator btc = null;
		BTreeValidator btv = null;
		// Keyed by metadata file name; every entry validator shares hv and the global validator.
		Map<String, DiskBackedHashMapEntriesValidator> validators = new HashMap<String, DiskBackedHashMapEntriesValidator>();
		try {
			hv = new HeapValidator();
			btc = new BTreeContentValidator(hv);
			btv = new BTreeValidator(hv, btc);
			
			// Create the entry validators for the per-folder databases
			validators.put(".components", new LoadedComponentsMapValidator(rootFile, hv, globalMetadataValidator));
			validators.put(CHANGEDINFOS_VALIDATOR_KEY, new ChangedInfosMapValidator(rootFile, hv, globalMetadataValidator));
			validators.put(".descriptors.dat", new SharingDescriptorsMapValidator(rootFile, caseSensitive, hv, globalMetadataValidator));
			validators.put(".inversedescriptors.dat", new InverseSharingDescriptorsMapValidator(rootFile, caseSensitive, hv, globalMetadataValidator));
			validators.put(".iteminfo.dat", new ItemInfoMapValidator(rootFile, caseSensitive, hv, globalMetadataValidator));
			validators.put(".inverseiteminfo.dat", new InverseItemInfoMapValidator(rootFile, hv, globalMetadataValidator));
			validators.put(".metameta", new MetaMetaMapValidator(rootFile, hv, globalMetadataValidator));
			validators.put(DEFAULT_VALIDATOR_KEY, new DiskBackedHashMapEntriesValidator(hv, globalMetadataValidator));
			validators.put(LOCAL_CONFLICTS_VALIDATOR_KEY, new LocalConflictsMapValidator(rootFile, hv, globalMetadataValidator));
	
			// Must run before any file is visited, since the map validators feed the global
			// validator while files are checked.
			globalMetadataValidator.beginValidation(caseSensitive);
			
			do{
				// Taking the last element makes the walk depth-first.
				File next = toVisit.remove(toVisit.size()-1);
				// After the removal, toVisit.size() equals the index of the matching entry in
				// values, which keeps the two lists aligned.
				value = values.remove(toVisit.size()).doubleValue();
				
				if(next.isFile()) {
					String resultS = validateFile(next,rootFile,caseSensitive, hv,btv, validators, globalMetadataValidator);
					if(resultS.length()!=0) {
						IStatus  status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,  resultS);
						writer.append("The following errors were found in " +next+"\n");
						writer.append(resultS);
						writer.append("\n");
						ms.merge(new MultiStatus(status.getPlugin(), status.getCode(), new IStatus[]{status}, "The following errors were found in " +next, null));
					}
					
					worked += value;
					// Work is summed as a double and reported only in whole-unit deltas so
					// fractional shares are not lost. With three children of 1024, each is worth
					// 341.33: the reports are 341, then 341 at 682.67, then 342 at 1024.
					int tWorked = (int) worked;
					if(tWorked > iWorked) {
						progress.worked(tWorked - iWorked);
						iWorked = tWorked;
					}
				}else {
					File[] children = next.listFiles();
					// An unreadable or empty folder is credited with its whole share at once.
					if(children == null || children.length == 0) {
						worked += value;
						int tWorked = (int) worked;
						if(tWorked > iWorked) {
							progress.worked(tWorked - iWorked);
							iWorked = tWorked;
						}
					}else {
						toVisit.addAll(Arrays.asList(children));
						// Each child gets an equal slice of its parent's share, e.g. 1024 split
						// over 4 children gives 256 each.
						value = value/children.length;
						for(int i=children.length; i!=0;--i) {
							values.add(value);
						}
					}
				}
				// Cancellation is checked after each file or folder.
				if(progress.isCanceled()) {
					throw new OperationCanceledException();
				}
			}while(!toVisit.isEmpty() );
			
			final StringBuilder b = new StringBuilder();
			// Cross-file errors found during the walk are appended to b here.
			globalMetadataValidator.endValidation(b);
			
			if(b.length()!=0) {
				dumpErrorsInFile(b);
				IStatus  status = FileSystemStatusUtil.getStatusFor(IStatus.ERROR,  b.toString());
				ms.merge(new MultiStatus(status.getPlugin(), status.getCode(), new IStatus[]{status}, "The following global errors were found", null));
			}
 		
		}finally {
			// The nested finally chain makes each cleanup run even if an earlier one throws. The
			// entry validators are cleaned only when hv, btc and btv were all created, and one
			// validator failing does not stop the rest.
			try {
				globalMetadataValidator.cleanup();
			} finally {
				if(hv != null){
					try {
						hv.cleanUp();
					} finally {
						if(btc != null){
							try {
								btc.cleanUp();
							} finally {
								if(btv != null){
									try {
										btv.cleanUp();
									} finally {
										for(DiskBackedHashMapEntriesValidator validator:validators.values()) {
											try {
												validator.cleanUp();
											} catch (Throwable e) {
												// ignored so the remaining validators are still cleaned up
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// A clean run writes a confirmation line and returns OK_STATUS instead of the empty
		// MultiStatus.
		if(ms.isOK()) {
			writer.println("No validation error found");
			writer.flush();
			return Status.OK_STATUS;
		}
		writer.flush();
		return ms;
	}

	/**
	 * Returns the error text for one metadata file, empty when it is fine. Exceptions thrown while
	 * validating become stack-trace text in the result, but opening the file happens outside the
	 * try, so a failure there propagates. Early returns still end the B-tree and heap validation
	 * and close the file.
	 */
	private static String validateFile(File f, File root, boolean isCaseSensitive, HeapValidator hv, BTreeValidator btv, Map<String, DiskBackedHashMapEntriesValidator> validators, GlobalMetadataValidator gv) throws IOException {
		StringBuilder buf = new StringBuilder();
		DiskBackedHashMapValidator v;
		DiskBackedHashMapEntriesValidator ev = null;
		RAFWrapper raf = new RAFWrapper(f, "r");
		try {
			hv.beginValidation(f, raf, buf);
			try {
				btv.beginValidation(raf);

				String name = f.getName();
				String corruptName;
				String completeName;
				// On a case-insensitive file system the name is normalized and the flag names are
				// lower-cased so they compare equal.
				if (isCaseSensitive) {
					corruptName = ".isCorrupt";
					completeName = SCM_FLAG_IS_COMPLETE;
				}else{
					name = LocaleUtil.fileSystemNormalization(name);
					corruptName = ".isCorrupt".toLowerCase();
					completeName = SCM_FLAG_IS_COMPLETE.toLowerCase();
				}

				// The lock file and the case-sensitivity file are accepted only directly under the
				// root; anywhere else they fall through to the map lookup.
				if(name.equals(".jazzlock")) {
					File parent = f.getParentFile();
					if(root.equals(parent)){
						return ""; // .jazzlock found
					}
				}
				if(name.equals(".case-sensitivity-mode")){
					File parent = f.getParentFile();
					if(root.equals(parent)){
						return ""; // case sensitivity mode file found
					}
				}
				// Flag files are .isCorrupt or any dot-name ending in .isComplete, and are
				// accepted only inside root/.flags, where the original file name is recorded with
				// the global validator.
				if(name.equals(corruptName)
		                || (name.startsWith(".") && name.endsWith(completeName))){
					File parent = f.getParentFile();
					if(parent != null && parent.getName().equals(".flags")) {
						parent = parent.getParentFile();
						if(root.equals(parent)){
							boolean isSupportedFlag = gv.addFlag(f.getName());
							if(!isSupportedFlag) {
								buf.append("Unrecognized file into the .flags folder. You might want to update the GlobalMetadataValidator to be aware of that new file.");
							}
							return ""; // found a flag
						}
					}
				}

				// Lookup is by exact name first, then by the numbered changedinfos and conflicts
				// patterns. Any other file is reported as an unknown map but is still checked with
				// the default validator.
				ev = validators.get(name);
				if (ev == null) {
					// change infos may also be written in a .changedinfos.[seq#].dat file
					if(name.startsWith(".changedinfos") && name.endsWith(".dat")){
						ev = validators.get(CHANGEDINFOS_VALIDATOR_KEY);
					}
					else if(name.startsWith(".conflicts") && name.endsWith(".dat")) {
						ev = validators.get(LOCAL_CONFLICTS_VALIDATOR_KEY);
					} else {
						buf.append("Unknown map: " + f + "\nAn entry validator should be written to check the keys and values of this metadata file.");
						ev = validators.get(DEFAULT_VALIDATOR_KEY);
					}
				}

				// The validator is built over the open file and cleaned up immediately; no other
				// use is made of it.
				v = new DiskBackedHashMapValidator(hv, ev, raf);
				v.cleanUp();
			} finally {
				btv.endValidation();
			}
		} catch (Exception e) {
			// The stack trace is captured as text so the error lands in the report instead of
			// stopping the walk.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			PrintWriter printWriter = new PrintWriter(bytes);
			e.printStackTrace(printWriter);
			printWriter.close();
			buf.append("\n");
			buf.append(new String(bytes.toByteArray()));
		}
		finally {
			try {
				// The heap validation is told whether a dedicated entry validator ran. It is false
				// for lock, case and flag files, for unknown maps, and for failures before the
				// lookup.
				hv.endValidation(ev != null && ev != validators.get(DEFAULT_VALIDATOR_KEY));
			}finally {
				raf.getFile().close();
			}
		}
		return buf.toString();
	}

    /**
     * Expects the copy file area root and a log file path; the metadata folder is derived from the
     * root. A FileSystemException is printed, but the log is still flushed and closed.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: <root of metadata> < file path for log>"); //$NON-NLS-1$
            return;
        }
        PrintWriter writer = null;
        try {
        	writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(args[1]))));
        	PathLocation root = new PathLocation(args[0]);
        	ValidateMetadataOperation operation = new ValidateMetadataOperation(root, SharingMetadataFactory.getMetadataRoot(root));
            operation.setWriter(writer);
            try {
				operation.execute(new NullProgressMonitor());
			} catch (FileSystemException e) {
				e.printStackTrace();
			}
    		writer.flush();
	    } catch (IOException e) {
		   e.printStackTrace();
		   return;
	    }finally {
		   if(writer != null) {
			   writer.close();
		   }
	    }	
    }

	/**
	 * Writes the global errors to the same writer as the per-file errors, not to a separate file.
	 */
	private void dumpErrorsInFile(final StringBuilder b) {
    	writer.write(String.valueOf(b));
    	writer.flush();
	}

	@Override
	public IStatus getStatus() {
		return status;
    	
    }

	@Override
	public void setDump(boolean value) {
		this.reportDump = value;
	}

	@Override
	public void setWriter(PrintWriter writer) {
		this.writer = writer;
	}
}
