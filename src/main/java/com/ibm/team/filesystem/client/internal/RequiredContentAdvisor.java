/*
 * Checks files being delivered for a configured required text and groups the files that lack it by
 * workspace context and component into problem reports. initialize reads the file pattern,
 * required text and insert text from the configuration children. getShareableProblem handles one
 * shareable at a time: it reads a matching file's contents and, when the text is absent, records
 * the file in dataMap under its context and component pair. run lets super.run finish first, then
 * emits one problem per dataMap entry. appendToProblemData copies the configured texts onto
 * problem data elements.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.process.AbstractShareableAdvisor;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.process.serialization.RequiredContentAdvisorData;
import com.ibm.team.filesystem.common.internal.util.StreamSearchUtil;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.process.AdvisorDataMarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Required Content Advisor
 */
public class RequiredContentAdvisor extends AbstractShareableAdvisor {
    /**
     * Element and attribute names that initialize looks for among the configuration children.
     */
    private static final String TAG_REQUIRED_TEXT = "requiredText"; //$NON-NLS-1$
    private static final String TAG_INSERT_TEXT = "insertText"; //$NON-NLS-1$
    private static final String ATTR_TEXT = "text"; //$NON-NLS-1$
    private static final String TAG_FILE_PATTERN = "filePattern"; //$NON-NLS-1$
    private static final String ATTR_PATTERN = "pattern"; //$NON-NLS-1$

    // ====== Problem data attributes ======
    public static final String DATA_ATTR_REQUIRED_CONTENT = "requiredContent"; //$NON-NLS-1$
    /**
     * Attribute names that appendToProblemData writes onto problem data elements.
     */
    public static final String DATA_ATTR_INSERT_TEXT = "insertText"; //$NON-NLS-1$ 

    /**
     * Id given to each problem info that run creates.
     */
    public static final String ID_REQUIRED_CONTENT_PROBLEM = "com.ibm.team.process.internal.definitions.requiredContentProblem"; //$NON-NLS-1$

    public static final String ID_REQUIRED_CONTENT = "com.ibm.team.process.deliver.requiredContent"; //$NON-NLS-1$
    
    /**
     * Regular expression tested against the whole local path string with String.matches; while it
     * or fRequiredText is null, getShareableProblem checks no file contents.
     */
    private String fFilePattern;
    private String fRequiredText;
    private String fInsertText;
    
    /**
     * Map key built from the item ids of a context and a component, so every missing file in the
     * same context and component collects into one data entry.
     */
    private static class UUIDPair {
    	final UUID context;
    	final UUID component;
    	
		public UUIDPair(IContextHandle ctx, IComponentHandle comp){
			context = ctx.getItemId();
			component = comp.getItemId();
		}
		
		@Override
		public boolean equals(Object o) {
			if(o == null || !(o instanceof UUIDPair)){
				return false;
			}
			UUIDPair other = (UUIDPair)o;
			if(context.equals(other.context) && component.equals(other.component)){
				return true;
			}
			return false;
		}
		@Override
		public int hashCode() {
			// Sum of the two id hashes, which agrees with equals because equal pairs have equal
			// ids.
			return context.hashCode() + component.hashCode();
		}
    }
    
    /**
     * One entry per context and component pair that has missing content; getShareableProblem fills
     * it and run reads it.
     */
    private Map<UUIDPair, RequiredContentAdvisorData> dataMap = new HashMap<UUIDPair, RequiredContentAdvisorData>();

    /**
     * Initialize from configuration data.
     * 
     * @param config configuration data
     */
    protected void initialize(IProcessConfigurationElement config) {
        super.initialize(config);
        // A repeated tag overwrites the earlier value, so the last one wins; children with other
        // names are ignored.
        IProcessConfigurationElement[] children = config.getChildren();
        for (int i = 0; i < children.length; i++) {
            IProcessConfigurationElement child = children[i];
            String elementName = child.getName();
            if (elementName.equals(TAG_FILE_PATTERN)) {
                fFilePattern = child.getAttribute(ATTR_PATTERN);
            } else if (elementName.equals(TAG_REQUIRED_TEXT)) {
                fRequiredText = child.getAttribute(ATTR_TEXT);
            } else if (elementName.equals(TAG_INSERT_TEXT)){
                fInsertText = child.getAttribute(ATTR_TEXT);
            }
        }
    }

    public String getFilePattern() {
        return fFilePattern;
    }

    public String getRequiredText() {
        return fRequiredText;
    }

    @Override
	public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration, IAdvisorInfoCollector collector,
			IProgressMonitor monitor) throws TeamRepositoryException {
        super.run(operation, advisorConfiguration, collector, monitor);
        // One problem per pair with missing content; when dataMap is empty, run adds only what
        // super.run reported.
        for(RequiredContentAdvisorData data : dataMap.values()){
        	//Get the logical namespace storage as a string
        	String text;
            try {
				text = data.toAML();
			} catch (TeamRepositoryException e) {
				// A failed conversion reports an exception info and skips only this pair, so the
				// remaining pairs are still reported.
				IAdvisorInfo info = collector.createExceptionInfo(Messages.RequiredContentAdvisor_EXCEPTION_CREATING_AML, e.getCause());
				collector.addInfo(info);
				continue;
			}
        	IAdvisorInfo problem = collector.createProblemInfo(Messages.RequiredContentAdvisor_PROBLEM_TITLE,
                    Messages.RequiredContentAdvisor_PROBLEM_DESCRIPTION, ID_REQUIRED_CONTENT_PROBLEM);
        	//We add both the logical namespace storage and the string version of the logical namespace storage
        	AdvisorDataMarshaller.AdvisorData<RequiredContentAdvisorData> unified = new AdvisorDataMarshaller.AdvisorData();
        	unified.data = data;
        	unified.text = text;
        	problem.setProblemObject(unified);
            collector.addInfo(problem);
        }
    }

    @Override
    protected IReportInfo getShareableProblem(IShareable iShareable, IVersionableHandle versionable, ITeamRepository repo, IWorkspace ctx,
                    IComponentHandle comp, IAdvisorInfoCollector collector, SubMonitor monitor)
                    throws FileSystemException {
        // Only file items are checked; any other versionable yields no problem.
        if (!(versionable instanceof IFileItemHandle)) {
            return null;
        }
        Shareable shareable = (Shareable)iShareable;
        IFileStorage storage = shareable.getFileStorage();
        // Each storage query takes one tick from a new child of the monitor.
        if (storage.getResourceType(monitor.newChild(1)) != ResourceType.FILE) {
            return null;
        }
        // A file that is missing locally is skipped without a report.
        if (!storage.exists(monitor.newChild(1))) {
            // FIXME if it was a verifiedDelete and was deleted we should flag the exception
            return null;
        }
        IRelativeLocation path = shareable.getLocalPath();
        // The pattern must match the entire path: for example ".*\.java" matches "src/A.java", but
        // "java" alone would not.
        if (fRequiredText != null && fFilePattern != null && path.toString().matches(fFilePattern)) {
            FileItemInfo fileItemInfo = shareable.getFileItemInfo(monitor.newChild(1));
            // Without the server's file info, the stored encoding and length are unknown, so the
            // file is skipped.
            if (fileItemInfo == null) {
                //we dont know what is on the server
                return null;
            }
            InputStream stream = null;
            try {
                stream = storage.getContents(new FileOptions(false, shareable, monitor.newChild(1)));
                // Contents are decoded with the encoding stored for the file, and the stored
                // content length bounds the search.
                Reader contents = new InputStreamReader(stream,
                    fileItemInfo.getStoredEncoding());
                long size = fileItemInfo.getContentLength();
                //FIXME We need a better message to reflect that we are updating the AML
                monitor.beginTask(Messages.RequiredContentAdvisor_PROGRESS, 100);
                // When the text is absent, the file is only recorded and no report info is
                // returned here; the problem surfaces later through run.
                if (!StreamSearchUtil.streamContains(contents, size, fRequiredText, monitor.newChild(100))) {
                	// Try to get the logical namespace for the iFileItemHandle's context and component
                	UUIDPair pair = new UUIDPair(ctx, comp);
                	// The first missing file for a pair creates the entry with this advisor's
                	// texts and the repository id; later files for the same pair only append to
                	// its list.
                	RequiredContentAdvisorData data = dataMap.get(pair);
                	//Check if there are any logical namespace unified for the context and component of the given versionable
                	if(data == null){
                		//We have no matching data, so we need to create it
                		//This includes giving the data it's context and component and 
                		//giving it the remaining missing data related to the required text
                		data = new RequiredContentAdvisorData();
                		data.ctx = ctx;
                		data.comp = comp;
                		data.insertText = fInsertText;
                		data.requiredText = fRequiredText;
                		data.repoRoot = repo.getId();
                		//Give it an empty file list
                		data.files = new LinkedList<RequiredContentAdvisorData.RequiredContentAdvisorDataFile>();
                		
                		dataMap.put(pair, data);
                	}
                	//Now we add the missing file storage item
                	data.files.add(new RequiredContentAdvisorData.RequiredContentAdvisorDataFile(path.getName(), (IFileItemHandle)versionable));
                }
            } catch (IOException e) {
                // A read failure becomes this shareable's problem; the finally block still closes
                // the stream.
                return collector.createExceptionInfo(NLS.bind(Messages.RequiredContentAdvisor_EXCEPTION_READING_FILE, path.toString()), e);
            } finally {
                if (stream != null) {
                    // A close failure is swallowed so that it cannot replace the returned result
                    // or the read exception.
                    try {
                        stream.close();
                    } catch (IOException closeException) {
                        // ignore
                    }
                }
            }
        }
        // On this path the result is always null; only an IOException above returns a report.
        monitor.done();
        return null;
    }

	@Override
	protected void appendToProblemData(Element dataElement, Object custom, Document doc) {
		// Copies the configured required and insert texts onto the problem data element; the
		// custom object and the document are not used.
		dataElement.setAttribute(DATA_ATTR_REQUIRED_CONTENT, fRequiredText);
        dataElement.setAttribute(DATA_ATTR_INSERT_TEXT, fInsertText);
	}
    
}
