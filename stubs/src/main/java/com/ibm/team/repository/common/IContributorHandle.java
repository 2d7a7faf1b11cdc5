// Stand-in for the repository common library: a reference to a user of the repository.
package com.ibm.team.repository.common;

public interface IContributorHandle extends IAuditableHandle {
}
