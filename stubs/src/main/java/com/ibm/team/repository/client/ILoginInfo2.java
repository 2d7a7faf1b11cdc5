// Stand-in for the repository client library: credentials of any kind.
package com.ibm.team.repository.client;

public interface ILoginInfo2 {
}
