/*
 * Base advisor for deliver operations: it checks each file touched by a delivered change set and
 * reports problems for that file, with XML data attached. run ignores any operation whose data is
 * not DeliverOperationData. Otherwise it fetches the complete change sets, skips those whose
 * component the configured matcher rejects, and for each addition or content change asks the
 * sharing manager for the local shareables of the after-state. A subclass decides in
 * getShareableProblem whether a shareable has a problem, and adds its own XML in
 * appendToProblemData. setProblemData builds the surrounding document, and serializeDocument turns
 * it into the string stored on the problem.
 */
package com.ibm.team.filesystem.client.internal.process;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.process.ComponentMatcher;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.XMLUtil;
import com.ibm.team.scm.common.process.DeliverOperationData;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractShareableAdvisor implements IOperationAdvisor {

	/**
	 * Root element of the problem data document.
	 */
	private static final String DATA_TAG_DATA = "data"; //$NON-NLS-1$

	/**
	 * Attribute holding the item id of the file whose shareable produced the problem.
	 */
	public static final String DATA_ATTR_FILE_ITEMID = "fileItemId"; //$NON-NLS-1$

	/**
	 * Attribute holding the name of the local path of the shareable, not its full path.
	 */
	public static final String DATA_ATTR_FILE_NAME = "fileName"; //$NON-NLS-1$


	/**
	 * Attribute holding the item id of the component of the change set.
	 */
	public static final String DATA_ATTR_COMPONENT_ITEMID = "componentItemId"; //$NON-NLS-1$

	/**
	 * Attribute holding the item id of the source workspace of the deliver.
	 */
	public static final String DATA_ATTR_WORKSPACE_ITEMID = "workspaceItemId"; //$NON-NLS-1$

	/**
	 * Rebuilt from the advisor configuration on every run, so it always reflects the configuration
	 * of the current call.
	 */
	private ComponentMatcher componentMatcher;

	/**
	 * run calls this before it reads the matcher. An override that does not call super leaves
	 * componentMatcher unset, and the filter in run would then fail on the first known component.
	 */
	protected void initialize(IProcessConfigurationElement advisorConfiguration) {
		componentMatcher = new ComponentMatcher(advisorConfiguration);
	}

	public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration,
			IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
		Object operationData = operation.getOperationData();
		if (!(operationData instanceof DeliverOperationData))
			return;

		// Of the 1000 units, 50 go to fetching the change sets. The change set loop converts the
		// same monitor and gives one unit to each change set.
		monitor.beginTask("", 1000); //$NON-NLS-1$
		try {
			initialize(advisorConfiguration);

			DeliverOperationData data = (DeliverOperationData) operationData;
			IWorkspace sourceWorkspace = data.getSourceWorkspace();
			// The repository is taken from the source workspace, so all later fetches and cache
			// lookups use the repository the deliver comes from.
			ITeamRepository teamRepository = (ITeamRepository) sourceWorkspace.getOrigin();

			List changeSets;
			try {
				changeSets = teamRepository.itemManager().fetchCompleteItems(data.getChangeSetHandles(),
						0, new SubProgressMonitor(monitor, 50));
			} catch (TeamRepositoryException e) {
				// When the fetch fails, the advisor logs the error, reports it as a single
				// exception info and checks nothing.
				LoggingHelper.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
				collector.addInfo(collector.createExceptionInfo(Messages.AbstractShareableAdvisor_0, e));
				return;
			}

			SubMonitor changeSetMonitor = SubMonitor.convert(monitor, Messages.AbstractShareableAdvisor_1,
					changeSets.size());

			Iterator iter = changeSets.iterator();
			while (iter.hasNext()) {
				IChangeSet changeSet = (IChangeSet) iter.next();
				// A change set that could not be fetched comes back as null. It is reported and
				// skipped, and the remaining change sets are still checked.
				if (changeSet == null) {
					collector.addInfo(collector.createExceptionInfo(Messages.AbstractShareableAdvisor_2,
							new TeamRepositoryException(Messages.AbstractShareableAdvisor_3)));
					continue;
				}
				IComponentHandle componentHandle = changeSet.getComponent();
				// The component is read only from the local cache. When it is not cached it stays
				// null and the change set is checked whatever the matcher says.
				IComponent component = (IComponent) teamRepository.itemManager().getSharedItemIfKnown(componentHandle);

				// A change set is skipped only when its component is known, the matcher has at
				// least one entry and the component does not match. An empty matcher lets every
				// component through.
				if (component != null && componentMatcher.getSize() > 0 && !componentMatcher.matches(component)) {
					continue;
				}

				// Problems are buffered and flushed to the collector at most every 500 ms. The
				// timer restarts for each change set.
				int interval = 500;
				long stopTime = System.currentTimeMillis() + interval;

				List<IReportInfo> problems = new ArrayList<>();
				List<IChange> changes = changeSet.changes();

				SubMonitor changeMonitor = changeSetMonitor.newChild(1);
				// Each change gets two units. A change that is not checked reports only one of
				// them.
				changeMonitor.beginTask(Messages.AbstractShareableAdvisor_4, changes.size() * 2);
				Iterator changeIter = changes.iterator();
				while (changeIter.hasNext()) {
					IChange change = (IChange) changeIter.next();
					int changeKind = change.kind();
					// only content changes and additions are checked
					if ((changeKind & 2) == 2 || changeKind == 1) {
						IVersionableHandle versionableHandle = change.afterState();
						try {
							ISharingManager sharingManager = FileSystemCore.getSharingManager();
							Collection<IShareable> shareables = sharingManager.findShareables(sourceWorkspace, componentHandle,
									versionableHandle, changeMonitor.newChild(1));
							// This child takes one unit per shareable, while each shareable spends
							// two children of one unit each: one for getVersionable and one for
							// getShareableProblem.
							SubMonitor shareableMon = changeMonitor.newChild(shareables.size());
							for (IShareable shareable : shareables) {
								IVersionableHandle versionable = shareable
										.getVersionable(shareableMon.newChild(1));
								IReportInfo problem = getShareableProblem(shareable, versionable, teamRepository, sourceWorkspace, componentHandle,
										collector, shareableMon.newChild(1));

								if (problem != null) {
									Exception dataException = null;
									// Problem data is attached only to IAdvisorInfo results. The
									// cast of the versionable requires it to be an IFileItemHandle
									// whenever the problem is such an info.
									if (problem instanceof IAdvisorInfo) {
										try {
											setProblemData((IAdvisorInfo) problem, sourceWorkspace,
													componentHandle, (IFileItemHandle) versionable,
													shareable.getLocalPath().getName());
										} catch (ParserConfigurationException e) {
											dataException = e;
										} catch (TransformerException e) {
											dataException = e;
										} catch (IOException e) {
											dataException = e;
										}
									}
									// The problem is kept even when building its data failed. The
									// failure follows it as a separate exception info with
									// severity 2.
									problems.add(problem);									
									if (dataException != null) {
										IReportInfo exceptionInfo = collector
												.createExceptionInfo(Messages.AbstractShareableAdvisor_5,
														dataException);
										exceptionInfo.setSeverity(2);
										problems.add(exceptionInfo);
									}
									// report collected problems periodically
									if (System.currentTimeMillis() > stopTime) {
										collector.addInfos(problems
												.toArray(new IReportInfo[problems.size()]));
										problems.clear();
										stopTime = System.currentTimeMillis() + interval;
									}
								}
							}
						} catch (FileSystemException e) {
							// A failure while looking up shareables is reported for that change
							// only; the loop continues with the next change.
							collector.addInfo(collector.createExceptionInfo(
									Messages.AbstractShareableAdvisor_6, e));
						}
					} else {
						changeMonitor.worked(1);
					}
				}
				changeMonitor.done();
				// Problems found since the last timed flush are sent here, so every problem of a
				// change set reaches the collector before the next change set is checked.
				if (problems.size() > 0) {
					collector.addInfos(problems.toArray(new IReportInfo[problems.size()]));
				}
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Returns the problem for one shareable, or null when there is none. A non-null IAdvisorInfo
	 * also gets its data set by run.
	 */
	protected abstract IReportInfo getShareableProblem(IShareable shareable, IVersionableHandle fileItemHandle,
			ITeamRepository repository, IWorkspace sourceWorkspace, IComponentHandle componentHandle,
			IAdvisorInfoCollector collector, SubMonitor newChild) throws FileSystemException;

	/**
	 * Called with the root element already attached to the document, so a subclass can add
	 * children or attributes for the problem object.
	 */
	protected abstract void appendToProblemData(Element element, Object problemObject, Document document);

	/**
	 * Builds a document of the form <data workspaceItemId=".." componentItemId=".."
	 * sourceWorkspaceId=".." fileItemId=".." fileName="..">, followed by subclass content. It is stored on the problem as a
	 * string.
	 */
	protected void setProblemData(IAdvisorInfo problem, IWorkspaceHandle workspaceHandle,
			IComponentHandle componentHandle, IFileItemHandle fileItem, String fileName)
					throws ParserConfigurationException, TransformerException, IOException {
		DocumentBuilderFactory factory = XMLUtil.getSecureDocumentBuilderFactory();
		Document doc = factory.newDocumentBuilder().newDocument();

		Element root = doc.createElement(DATA_TAG_DATA);
		// The workspace and component ids are written only when both handles are present. The
		// extra sourceWorkspaceId attribute repeats the workspace item id under another name.
		if (workspaceHandle != null && componentHandle != null) {
			root.setAttribute(DATA_ATTR_WORKSPACE_ITEMID, workspaceHandle.getItemId().getUuidValue());
			root.setAttribute(DATA_ATTR_COMPONENT_ITEMID, componentHandle.getItemId().getUuidValue());
			
			root.setAttribute("sourceWorkspaceId", workspaceHandle.getItemId().getUuidValue()); //$NON-NLS-1$
			
		}
		if (fileItem != null) {
			root.setAttribute(DATA_ATTR_FILE_ITEMID, fileItem.getItemId().getUuidValue());
		}
		if (fileName != null) {
			root.setAttribute(DATA_ATTR_FILE_NAME, fileName);
		}
		doc.appendChild(root);

		appendToProblemData(root, problem.getProblemObject(), doc);

		String data = serializeDocument(doc);
		problem.setData(data);
	}

	/**
	 * Writes the document as indented XML into memory and returns it as a string.
	 */
	public static String serializeDocument(Document doc) throws TransformerException, IOException {
		TransformerFactory factory = TransformerFactory.newInstance();

		try {
			// Indentation options are implementation specific. Where they are rejected with
			// IllegalArgumentException, the output keeps the default indentation of the
			// transformer.
			factory.setAttribute("indent-number", new Integer(4)); //$NON-NLS-1$
		} catch (IllegalArgumentException ex) {
			// Ignore -- just means we don't have an implementation that supports that
		}
		
		
		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml"); //$NON-NLS-1$
		transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$

		try {
			// Both properties share one try block, so if the first is rejected the second is not
			// attempted.
			transformer.setOutputProperty(
					"{http://xml.apache.org/xalan}indent-amount", "4"); //$NON-NLS-1$ //$NON-NLS-2$
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "4"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IllegalArgumentException ex) {
			// Ignore -- just means we don't have an implementation that supports that
		}

		CharArrayWriter s = new CharArrayWriter();
		StreamResult outputTarget = new StreamResult(s);

		DOMSource source = new DOMSource(doc);
		transformer.transform(source, outputTarget);

		return s.toString();
	}

}
