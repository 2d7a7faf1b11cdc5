package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.filesystem.client.rest.TracerObscure;

import org.eclipse.osgi.util.NLS;

/**
 * Parameters needed to login to a Rational Team Concert repository
 *
 *
 * @category Service
 */
@TracerObscure({"password", "proxyPassword"})
public final class ParmsLogin implements IValidatingParameterWrapper {

	public String repositoryUrl;

	public String name;

	/**
	 * Userid to use to login
	 */
	public String  userId;

	/**
	 * Password to use to login
	 */
	public String password;

	/**
	 * Obtain credentials from the specified userX509Certificate.
	 * Note: if specified then do not specify userId or smartCard or kerberos
	 */
	public String certificateFile;

	/**
	 * Set to true to login with smartcard
	 * Note: if specified then do not specify password or kerberos or integratedWindows
	 */
	public Boolean smartCard;

	public byte[] smartCardPublicKey;

	/**
	 * Set to true to login with kerberos
	 * Note: if specified then do not specify password or userId or smartCard
	 */
	public Boolean kerberos;

	/**
	 * Path to login.config file to use for the JAAS configuration
	 */
	public String kerberosConfigPath;

	/**
	 * Key Distribution Center
	 */
	public String kerberosKdc;

	/**
	 * Kerberos realm
	 */
	public String kerberosRealm;

	/**
	 * The socket timeout in seconds when connecting to the server
	 */
	public Integer connectionTimeoutInSeconds;

	/**
	 * The proxy host, as would be specified in the http(s).proxyHost system properties
	 */
	public String proxyHost;

	/**
	 * The proxy port, as would be specified in the http(s).proxyPort system properties
	 */
	public Integer proxyPort;

	/**
	 * The proxy user name, as would be specified in the http(s).proxyUser system properties
	 */
	public String proxyUserName;

	/**
	 * The proxy password, as would be specified in the http(s).proxyPassword system properties
	 */
	public String proxyPassword;

	/**
	 * Set to true to login with SPNEGO
	 * Note: if specified then do not specify password or kerberos or smartCard
	 */
	public Boolean integratedWindows;

	/**
	 * Validates and fixes this parameter wrapper
	 */
	@Override
	public void validate(String operation, Object... parameterName) {
		ParmValidation.requiredValue(repositoryUrl, operation, parameterName, "repositoryUrl");

		// Missing flags become FALSE so the unboxing in the conflict check below cannot throw.
		if (smartCard == null) {
			smartCard = Boolean.FALSE;
		}
		if (kerberos == null) {
			kerberos = Boolean.FALSE;
		}
		if (integratedWindows == null) {
			integratedWindows = Boolean.FALSE;
		}
		// Each row rejects a pair of credential sources that cannot be combined.
		if ((certificateFile != null && (userId != null || smartCard || kerberos)) || // can't have cert with userid, smartcard or kerberos
				(smartCard && (kerberos || password != null || integratedWindows)) || // can't have smartcard with kerberos, pwd or integrated windows
				(integratedWindows && (kerberos || password != null)) || // can't have integrated windows with kerberos or pwd
				(kerberos && (userId != null || password != null)) // can't have kerberos and userid or pwd
				) {
			throw new IllegalArgumentException(NLS.bind(Messages.ParmsLoginValidation_INVALID_CREDENTIALS_PAIR, new String[] {
					"userid", "password", "userid", "passwordFile", "certificateFile", "password", "smartCard",
					"userid", "kerberos", "intergratedWindows" }));
		}
		// A certificate needs a password; with no certificate, kerberos, smartcard or integrated
		// Windows, both userId and a non-null password are needed.
		if (certificateFile != null) {
			ParmValidation.requiredValue(password, operation, parameterName, "password");
		} else if (! kerberos && ! smartCard && ! integratedWindows) {
			ParmValidation.requiredValue(userId, operation, parameterName, "userId");
			// requiredNonNull is used here, unlike requiredValue for userId, so the password may
			// be accepted when empty.
			ParmValidation.requiredNonNull(password, operation, parameterName, "password");
		}
	}
}
