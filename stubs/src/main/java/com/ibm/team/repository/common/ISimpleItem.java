// Stand-in for the repository common library: a simple item.
package com.ibm.team.repository.common;

public interface ISimpleItem extends IAuditable, ISimpleItemHandle {
}
