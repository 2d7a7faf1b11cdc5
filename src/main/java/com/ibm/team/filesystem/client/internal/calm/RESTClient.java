/*
 * Sends HTTP GET, POST and PUT requests through the team repository's raw REST service client and
 * reads response bodies as text. Each request is wrapped in a service runnable and run by the
 * client library context with the given monitor, which can cancel it. The runnable opens a
 * connection for the URI, copies every caller header onto it, and sends. A response with an
 * unaccepted status becomes a TeamRepositoryException carrying the caller's message, or the
 * Warning header when that message is null. readResponse drains a response and decodes it with the
 * charset from its Content-Type header.
 */
package com.ibm.team.filesystem.client.internal.calm;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.transport.client.AuthenticationException;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderValueParser;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

public class RESTClient {
    /**
     * Shared by every request; it supplies the repository and runs each request block.
     */
    private final IClientLibraryContext fClientContext;

    public RESTClient(IClientLibraryContext clientContext) {
        // Failing at construction means the request methods never need to check the context.
        Assert.isNotNull(clientContext);
        fClientContext = clientContext;
    }

    public IClientLibraryContext getClientContext() {
        return fClientContext;
    }
    
    public ITeamRawRestServiceClient.IRawRestClientConnection.Response performGET(final URI resourceUri, final Map<String,String> headers, 
            String errorMessage, IProgressMonitor monitor) throws TeamRepositoryException {
        final ITeamRawRestServiceClient rawRestServiceClient = fClientContext.teamRepository().getRawRestServiceClient();
        IClientLibraryContext.IServiceRunnable<ITeamRawRestServiceClient.IRawRestClientConnection.Response> block = new IClientLibraryContext.IServiceRunnable<ITeamRawRestServiceClient.IRawRestClientConnection.Response>() {
            @Override
            public ITeamRawRestServiceClient.IRawRestClientConnection.Response run(IProgressMonitor monitor) throws TeamRepositoryException {
                try {
                    ITeamRawRestServiceClient.IRawRestClientConnection connection = rawRestServiceClient.getConnection(resourceUri);
                    // headers must be non-null; an empty map adds no headers.
                    for (Map.Entry<String,String> header : headers.entrySet()) {
                        connection.addRequestHeader(header.getKey(), header.getValue());
                    }
                    return connection.doGet();
                } catch (URISyntaxException ex) {
                    // A malformed URI is wrapped in TeamRepositoryException, the only checked
                    // exception run declares.
                    throw new TeamRepositoryException(ex.getLocalizedMessage(), ex);
                }
            }
        };
        try {
            ITeamRawRestServiceClient.IRawRestClientConnection.Response response = fClientContext.callCancelableService(block, monitor);
            // Only 200 counts as success for GET; any other code, including other 2xx codes,
            // raises an exception.
            if (response.getStatusCode() != 200) {
                if (errorMessage == null) {
                    // With no caller message, the text of the Warning response header becomes the
                    // exception message.
                    throw new TeamRepositoryException(response.getResponseHeader("Warning")); //$NON-NLS-1$
                }
                throw new TeamRepositoryException(errorMessage);
            }
            return response;
        } catch (AuthenticationException ex) {
            ITeamRepository repository = fClientContext.teamRepository();
            if (!repository.loggedIn())
                repository.login(monitor);
            throw new TeamRepositoryException(ex.getLocalizedMessage(), ex);
        }
    }

    public ITeamRawRestServiceClient.IRawRestClientConnection.Response performPOST(URI uri, Map<String,String> headers, final String content, 
            String errorMessage, IProgressMonitor monitor) throws TeamRepositoryException {
        // Same as performPUT except the request is sent as POST.
        return performPOSTorPUT(true, uri, headers, content, errorMessage, monitor);
    }

    public ITeamRawRestServiceClient.IRawRestClientConnection.Response performPUT(URI uri, Map<String,String> headers, final String content, 
            String errorMessage, IProgressMonitor monitor) throws TeamRepositoryException {
        return performPOSTorPUT(false, uri, headers, content, errorMessage, monitor);
    }

    /**
     * Shared body of performPOST and performPUT; isPOST picks the HTTP verb.
     */
    private ITeamRawRestServiceClient.IRawRestClientConnection.Response performPOSTorPUT(final boolean isPOST, final URI uri, final Map<String,String> headers, final String content, 
            String errorMessage, IProgressMonitor monitor) throws TeamRepositoryException {
        final ITeamRawRestServiceClient rawRestServiceClient = fClientContext.teamRepository().getRawRestServiceClient();
        
        IClientLibraryContext.IServiceRunnable<ITeamRawRestServiceClient.IRawRestClientConnection.Response> block = new IClientLibraryContext.IServiceRunnable<ITeamRawRestServiceClient.IRawRestClientConnection.Response>() {
            @Override
            public ITeamRawRestServiceClient.IRawRestClientConnection.Response run(IProgressMonitor monitor) throws TeamRepositoryException {
                try {
                    ITeamRawRestServiceClient.IRawRestClientConnection connection = rawRestServiceClient.getConnection(uri);
                    for (Map.Entry<String,String> header : headers.entrySet()) {
                        connection.addRequestHeader(header.getKey(), header.getValue());
                    }
                    
                    String encoding = HttpUtil.CharsetEncoding.UTF8.name();
                    // The content is encoded as UTF-8 and the byte count, not the string length,
                    // is sent as the content length; for example a string holding only "é" is one
                    // char but two bytes.
                    byte[] bytes = content.getBytes(encoding);
                    
                    if (isPOST) 
                        return connection.doPost(new ByteArrayInputStream(bytes), bytes.length, encoding);
                    return connection.doPut(new ByteArrayInputStream(bytes), bytes.length, encoding);
                } catch (URISyntaxException ex) {
                    throw new TeamRepositoryException(ex.getMessage(), ex);
                } catch (UnsupportedEncodingException ex) {
                    throw new TeamRepositoryException(ex.getMessage(), ex);
                }
            }
        };
        ITeamRawRestServiceClient.IRawRestClientConnection.Response response = fClientContext.callCancelableService(block, monitor);
        // POST and PUT accept 200 or 201; unlike performGET, authentication failures are not
        // caught here and pass straight to the caller.
        if (response.getStatusCode() != 200 &&
            response.getStatusCode() != 201) {
            if (errorMessage == null) {
                throw new TeamRepositoryException(response.getResponseHeader("Warning")); //$NON-NLS-1$
            }
            throw new TeamRepositoryException(errorMessage);
        }
        return response;
    }
    
    public String readResponse(ITeamRawRestServiceClient.IRawRestClientConnection.Response response) throws TeamRepositoryException {
        try {
            // Bytes are collected first and decoded once at the end, so a multibyte character
            // split across two 8192-byte reads is still decoded correctly.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(8192);
            InputStream stream = response.getResponseStream();
            byte[] bytes = new byte[8192];
            try {
                for (int ch = stream.read(bytes); ch != -1; ch = stream.read(bytes)) {
                    buffer.write(bytes, 0, ch);
                }
            } finally {
                if (stream != null) stream.close();
            }            
            // UTF-8 is used when the response declares no charset.
            return buffer.toString(getEncoding(response, "UTF-8")); //$NON-NLS-1$
        } catch (IOException ex) {
            throw new TeamRepositoryException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Reads the charset parameter of the first element of the Content-Type header; for "text/html;
     * charset=ISO-8859-1" it returns "ISO-8859-1", while for "application/json" with no charset,
     * or with no Content-Type header at all, it returns defaultCharset.
     */
    private String getEncoding(ITeamRawRestServiceClient.IRawRestClientConnection.Response response, String defaultCharset) {
        String contentTypeHeader = response.getResponseHeader("Content-Type"); //$NON-NLS-1$
        if (null != contentTypeHeader) {
            HeaderElement[] values = BasicHeaderValueParser.parseElements(contentTypeHeader, null);
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset"); //$NON-NLS-1$
                if (param != null) {
                    return param.getValue();
                }
            }
        }
        return defaultCharset;
    }
}
