// Stand-in for the source-control client library: stores and retrieves versioned content by hash in the in-memory repository.
package com.ibm.team.scm.client.content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpRequestBase;
import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.Statistics;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.ContentLineDelimiterError;
import com.ibm.team.scm.client.internal.ScmServer;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContent;
import com.ibm.team.scm.common.VersionedContentDeleted;

/**
 * Content is stored under the hash of its bytes as the repository keeps them (after the upload
 * stream's conversions). Subclasses make the content objects and may wrap the streams.
 *
 * @param <P> the properties content is retrieved with
 * @param <C> the properties content is stored with
 * @param <S> the sessions
 */
public abstract class BasicVersionedContentManager<P, C, S> {
	/** How long content stored but not yet claimed by a versionable state is kept. */
	private static final long CLEANUP_PERIOD = TimeUnit.HOURS.toMillis(24);

	private final IClientLibraryContext context;
	/** The server the content goes to. */
	protected final Server server;

	/** Where the repository's server is reached. */
	public static final class Server {
		private final ITeamRepository repository;

		Server(ITeamRepository repository) {
			this.repository = repository;
		}

		public String getRepositoryURL() {
			return repository.getRepositoryURI();
		}
	}

	protected BasicVersionedContentManager(IClientLibraryContext context) {
		this.context = context;
		this.server = new Server(context.teamRepository());
	}

	public ITeamRepository teamRepository() {
		return context.teamRepository();
	}

	private ScmServer store() {
		return ScmServer.of(teamRepository());
	}

	// ---- storing

	protected abstract Method getStoreMethodForStatistics(long length, ContentHash predecessorHintHash, ContentHash contentHashCode, C context);

	protected abstract String getStoreServiceNameForStatistics(long length, ContentHash predecessorHintHash, ContentHash contentHashCode, C context);

	/** @return where the content is put, its query naming the hash and properties */
	protected abstract URI getStoreURI(AbstractVersionedContentManagerInputStreamProvider in, long length, ContentHash predecessorHintHash, ContentHash contentHashCode, C context) throws TeamRepositoryException;

	protected abstract IVersionedContent createVersionedContent(ContentHash hash, ContentHash predecessorHintHash, long size, C context);

	/** @return the stream the upload reads, converting the content as the properties say */
	protected InputStream wrapInputStreamForUpload(InputStream in, C context) throws TeamRepositoryException, IOException {
		return in;
	}

	protected void addServiceVersionHeaderForStore(HttpRequestBase request, C context) {
	}

	/** Names the service the request is for. */
	protected void addServiceVersionHeader(HttpRequestBase request, String serviceName) {
		request.setHeader("X-Service", serviceName); //$NON-NLS-1$
	}

	/**
	 * Reads the content through the provider and the upload wrapping, and stores it under its
	 * hash. The provider is disposed afterwards.
	 */
	public IVersionedContent storeContent(AbstractVersionedContentManagerInputStreamProvider provider, ContentHash predecessorHintHash, C context, IProgressMonitor monitor) throws TeamRepositoryException {
		long start = System.currentTimeMillis();
		try {
			byte[] bytes;
			try (InputStream in = wrapInputStreamForUpload(provider.wrapInputStream(provider.getInputStream(0)), context)) {
				bytes = in.readAllBytes();
			}
			ContentHash hash = ContentHash.valueOf(new ByteArrayInputStream(bytes));
			// Unlike the library, which sends the bytes to the store URI over HTTP, this stub
			// sends no request. It only checks that the URI's query names the hash, then keeps the
			// bytes in memory. So the service-header hooks are never called here.
			URI uri = getStoreURI(provider, bytes.length, predecessorHintHash, hash, context);
			if (uri.getQuery() != null && !uri.getQuery().contains("hashcode=" + hash)) { //$NON-NLS-1$
				throw new TeamRepositoryException("The content does not match its hash"); //$NON-NLS-1$
			}
			store().putContent(hash, bytes);
			IVersionedContent result = createVersionedContent(hash, predecessorHintHash, bytes.length, context);
			Method method = getStoreMethodForStatistics(bytes.length, predecessorHintHash, hash, context);
			if (method != null && teamRepository().statistics() instanceof Statistics statistics) {
				statistics.recordServiceCall(method, System.currentTimeMillis() - start, false);
			}
			return result;
		} catch (IOException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		} catch (ContentLineDelimiterError e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		} finally {
			try {
				provider.dispose();
			} catch (IOException e) {
				// the content is stored or the failure thrown already
			}
		}
	}

	// ---- retrieving

	/** @return the stored bytes of the content, as a stream subclasses may wrap */
	protected InputStream internalRetrieveContentStream(IVersionableHandle item, IVersionedContent content, P properties, IProgressMonitor monitor) throws TeamRepositoryException {
		byte[] bytes = store().getContent(content.getHash());
		if (bytes == null) {
			throw new VersionedContentDeleted("The content was deleted from the repository: " + content.getHash()); //$NON-NLS-1$
		}
		return new ByteArrayInputStream(bytes);
	}

	public InputStream retrieveContentStream(IVersionableHandle item, IVersionedContent content, P properties, IProgressMonitor monitor) throws TeamRepositoryException {
		return internalRetrieveContentStream(item, content, properties, monitor);
	}

	public void retrieveContent(IVersionableHandle item, IVersionedContent content, OutputStream out, P properties, IProgressMonitor monitor) throws TeamRepositoryException {
		try (InputStream in = retrieveContentStream(item, content, properties, monitor)) {
			in.transferTo(out);
		} catch (IOException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

	// ---- sessions

	protected abstract S createAsyncSession(int connections, boolean allowFailures, String name, long totalTransferSize, IProgressMonitor monitor);

	protected abstract S createSyncSession(boolean allowFailures, String name, long totalTransferSize, IProgressMonitor monitor);

	/** @return a session moving contents on that many threads, or one at a time for one */
	public S createSession(int connections, boolean allowFailures, String name, long totalTransferSize, IProgressMonitor monitor) {
		return connections > 1 ? createAsyncSession(connections, allowFailures, name, totalTransferSize, monitor) : createSyncSession(allowFailures, name, totalTransferSize, monitor);
	}

	public S createSession(String name, boolean allowFailures, long totalTransferSize, IProgressMonitor monitor) {
		return createSyncSession(allowFailures, name, totalTransferSize, monitor);
	}

	// ---- cleaning up

	/** @return how long content stored but not claimed is kept, in milliseconds */
	protected long getCleanupPeriod(IProgressMonitor monitor) throws TeamRepositoryException {
		return CLEANUP_PERIOD;
	}

	/** Deletes the content of that hash from the repository. */
	public void deleteContent(ContentHash hash, boolean overrideActiveStoreOperationsCheck, IProgressMonitor monitor) throws TeamRepositoryException {
		store().deleteContent(hash);
	}
}
