// Stand-in for the repository common library: a reference to an item whose states form a history.
package com.ibm.team.repository.common;

public interface IAuditableHandle extends IItemHandle {
}
