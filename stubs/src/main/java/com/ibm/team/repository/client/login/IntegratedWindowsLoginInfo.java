// Stand-in for the repository client library: sign-in with the Windows session of the running user.
package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.ILoginInfo2;

public class IntegratedWindowsLoginInfo implements ILoginInfo2 {
}
