// Stand-in for the repository client library: credentials made of a certificate file and its password (sign-in is not rebuilt, so nothing reads them).
package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.ILoginInfo2;

public class SSLCertificateLoginInfo implements ILoginInfo2 {
	public SSLCertificateLoginInfo(String certificateFile, String password) {
	}
}
