/*
 * Builds login handlers that hand credentials to a team repository when it challenges a client for
 * login. Each handler wraps one login-info object, fixed when the handler is constructed, and the
 * handler's challenge method returns it. Challenge counting is kept per handler instance: the
 * first challenge is always answered, and a later one is refused with null once the repository
 * reports error state 2. Separate handler bases cover the older ILoginHandler interface and
 * ILoginHandler2.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.repository.client.ILoginHandler2;
import com.ibm.team.repository.client.ILoginInfo2;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.SavedPasswordNotObtainedException;
import com.ibm.team.repository.client.login.IntegratedWindowsLoginInfo;
import com.ibm.team.repository.client.login.KerberosLoginInfo;
import com.ibm.team.repository.client.login.SSLCertificateLoginInfo;
import com.ibm.team.repository.client.login.SmartCardLoginInfo;
import com.ibm.team.repository.client.login.UsernameAndPasswordLoginInfo;
import com.ibm.team.repository.common.TeamRepositoryException;

public class LoginUtil {

    private static abstract class AbstractLoginHandler {

        /**
         * Assigned only through the constructor, so a handler keeps the same credentials for its
         * whole life.
         */
        private ILoginInfo2 loginInfo ;

        protected AbstractLoginHandler(ILoginInfo2 loginInfo) {
            // reference the ILoginInfo which have been provided by subclass
            setLoginInfo(loginInfo);
        }

        protected final ILoginInfo2 getLoginInfo() {
            return loginInfo;
        }

        private void setLoginInfo(ILoginInfo2 loginInfo) {
            this.loginInfo = loginInfo;
        }

    }

    /**
     * Wraps an SSL certificate file path and its password.
     */
    public static class CertificateLoginHandler extends AbstractLoginHandler2 {

        public CertificateLoginHandler(String certificateFile, String password) {
            super(new SSLCertificateLoginInfo(certificateFile, password));
        }
    }

    public static class IntegratedWindowsLoginHandler extends AbstractLoginHandler2 {

        public IntegratedWindowsLoginHandler() {
            super(new IntegratedWindowsLoginInfo());
        }
    }

    public static class LoginHandler extends AbstractLoginHandler implements ITeamRepository.ILoginHandler, ITeamRepository.ILoginHandler.ILoginInfo {

        /**
         * Number of challenges this instance has answered; it is never reset.
         */
        int count = 0;

        public LoginHandler(String username, String password) {
            super(new UsernameAndPasswordLoginInfo(username, password));
        }

        public ITeamRepository.ILoginHandler.ILoginInfo challenge(ITeamRepository repository) {
            // Example: first call with count 0 returns this and sets count to 1; a second call
            // while the repository reports error state 2 returns null and leaves count at 1, while
            // any other state answers again.
            if (count > 0 && repository.getErrorState() == 2) {
                return null;
            } else {
                count++;
                return this;
            }
        }

        /**
         * Returns null instead of propagating the exception when a saved password cannot be
         * obtained.
         */
        public String getPassword() {
            try {
            return getUsernameAndPasswordLoginInfo().getPassword();
            } catch (SavedPasswordNotObtainedException e) {
                return null;
            }
        }

        public String getUserId() {
            return getUsernameAndPasswordLoginInfo().getUsername();
        }

        private UsernameAndPasswordLoginInfo getUsernameAndPasswordLoginInfo() {
            // The cast holds because the only constructor passes a UsernameAndPasswordLoginInfo.
            return (UsernameAndPasswordLoginInfo)getLoginInfo();
        }
    }

    private static abstract class AbstractLoginHandler2 extends AbstractLoginHandler implements ILoginHandler2 {
        int count = 0;

        protected AbstractLoginHandler2(ILoginInfo2 loginInfo) {
            super(loginInfo);
        }

        /**
         * Same refusal rule as LoginHandler.challenge, but returns the wrapped ILoginInfo2 itself
         * rather than the handler.
         */
        public ILoginInfo2 challenge(ITeamRepository repository) {
            if (count > 0 && repository.getErrorState() == 2) {
                return null;
            } else {
                count++;
                return getLoginInfo();
            }
        }
    }

    public static class KerberosLoginHandler extends AbstractLoginHandler2 {
        /**
         * Private, so instances come only from the no-argument constructor or create.
         */
        private KerberosLoginHandler(KerberosLoginInfo kerberosLoginInfo) {
            super(kerberosLoginInfo);
        }

        public KerberosLoginHandler() {
            this(new KerberosLoginInfo());
        }

        /**
         * Null or blank (whitespace-only) arguments leave the matching system property as it was.
         * The properties are JVM-wide, so they also affect any other Kerberos use in the same
         * process.
         */
        public static KerberosLoginHandler create(String kerberosConfigPath, String kerberosKdc, String kerberosRealm) {
            KerberosLoginInfo kerberosLoginInfo = new KerberosLoginInfo();
    
            if (kerberosConfigPath != null && kerberosConfigPath.trim().length() > 0)
                System.setProperty(KERBEROS_CONFIG_PROP, kerberosConfigPath);
            if (kerberosKdc != null && kerberosKdc.trim().length() > 0)
                System.setProperty(KERBEROS_KDC_PROP, kerberosKdc);
            if (kerberosRealm != null && kerberosRealm.trim().length() > 0)
                System.setProperty(KERBEROS_REALM_PROP, kerberosRealm);
            return new KerberosLoginHandler(kerberosLoginInfo);
        }
    }

    /**
     * Standard JVM property names read by the Java Kerberos support.
     */
    private static final String KERBEROS_REALM_PROP = "java.security.krb5.realm"; //$NON-NLS-1$
    private static final String KERBEROS_KDC_PROP = "java.security.krb5.kdc"; //$NON-NLS-1$
    private static final String KERBEROS_CONFIG_PROP = "java.security.krb5.conf"; //$NON-NLS-1$

    public static class SmartCardLoginHandler extends AbstractLoginHandler2 {

        /**
         * A null or zero-length key both fall back to the alias.
         */
        private static SmartCardLoginInfo createSmartCardLoginInfo(String requestedAlias, byte[] publicKey) throws TeamRepositoryException {
            // use the public key when one is given, otherwise the alias
            return publicKey == null || publicKey.length == 0 ? new SmartCardLoginInfo(requestedAlias) : new SmartCardLoginInfo(publicKey);
        }

        private static SmartCardLoginInfo createSmartCardLoginInfo(String requestedAlias) {
            return new SmartCardLoginInfo(requestedAlias);
        }

        public SmartCardLoginHandler(String alias, byte[] publicKey) throws TeamRepositoryException {
            super(createSmartCardLoginInfo(alias, publicKey));
        }

        public SmartCardLoginHandler(String alias) {
            super(createSmartCardLoginInfo(alias));
        }
    }

}
