// Stand-in for the repository common library: marks the classes whose public fields are the parameters of a service call.
package com.ibm.team.repository.common.transport;

public interface IParameterWrapper {
}
