// Stand-in for the repository common library: a reference to a simple item.
package com.ibm.team.repository.common;

public interface ISimpleItemHandle extends IAuditableHandle {
}
