// Stand-in for the repository client library: credentials of a smart card, named by alias or public key (sign-in is not rebuilt, so nothing reads them).
package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.ILoginInfo2;

public class SmartCardLoginInfo implements ILoginInfo2 {
	public SmartCardLoginInfo(String alias) {
	}

	public SmartCardLoginInfo(byte[] publicKey) {
	}
}
