/*
 * Declares three REST lifecycle calls: a version compatibility check that returns a
 * CompatabilityDTO, a timeout post and a shutdown post, each of which may throw
 * TeamRepositoryException. The nested classes carry the request data as public fields, with
 * no-argument constructors for JSON binding. ExpectedVersionParam bundles ServiceVersionParam
 * entries, one per interface id and expected version. The validate methods of both validating
 * wrappers are empty, so they accept any content.
 */
package com.ibm.team.filesystem.client.rest;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.common.internal.rest.lifecycle.core.CompatabilityDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public interface ILifecycleRestClient
{

    public class ExpectedVersionParam implements IValidatingParameterWrapper
    {
        public ServiceVersionParam[] services;

        /**
         * For JSON
         */
        public ExpectedVersionParam()
        {

        }

        public ExpectedVersionParam(ServiceVersionParam... v)
        {
            // The varargs array is stored as passed, so a caller that hands in its own array
            // shares it with this parameter.
            services = v;
        }

        @Override
        public void validate(String requestName, Object... path)
        {
        }
    }

    public class TimeoutParam implements IValidatingParameterWrapper
    {
        /**
         * Read as a count of milliseconds, and validate places no range on it, so zero or negative
         * values pass through.
         */
        public long millisOfInactivityBeforeShutdown;

        public TimeoutParam()
        {

        }

        public TimeoutParam(long millisOfInactivityBeforeShutdown)
        {
            this.millisOfInactivityBeforeShutdown = millisOfInactivityBeforeShutdown;
        }

        @Override
        public void validate(String requestName, Object... path)
        {
        }
    }

    public CompatabilityDTO getVerifyVersions(ExpectedVersionParam params) throws TeamRepositoryException;

    public void postTimeout(TimeoutParam params) throws TeamRepositoryException;

    public void postShutdown() throws TeamRepositoryException;

    /**
     * Implements only IParameterWrapper and has no validate method, so a null id or version is not
     * checked at this level.
     */
    public class ServiceVersionParam implements IParameterWrapper
    {
        public String interfaceId;

        public String expectedVersion;

        /**
         * For json
         */
        public ServiceVersionParam()
        {

        }

        public ServiceVersionParam(String interfaceId, String ver)
        {
            this.interfaceId = interfaceId;
            expectedVersion = ver;
        }
    }
}
