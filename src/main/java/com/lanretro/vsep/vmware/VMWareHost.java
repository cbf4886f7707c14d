/*
 * Wraps one vijava HostSystem to list its VMs, datastores and networks, to check whether the host
 * can run the security virtual appliance (SVA), and to install, register or unregister that
 * appliance with a vShield Manager. Installation runs installSecurityVirtualAppliance, then
 * installSVA: the datastore unpacks the OVA, verifyCert checks sva.cert against sva.mf, the OVF's
 * SHA-1 is compared with its manifest entry, and only then is the OVF uploaded and powered on. The
 * vShield calls all build a VMWareVSM from args; validateVSMPassword writes a confirmed password
 * back into args.vshieldPassword, which the later calls read. Apart from env and hostSystem, fixed
 * at construction, there is no instance state, and every query goes live to hostSystem.
 */
package com.lanretro.vsep.vmware;

import com.lanretro.vsep.GlobalSettings;
import com.lanretro.vsep.IDatastore;
import com.lanretro.vsep.IVirtualHost;
import com.lanretro.vsep.IVirtualMachine;
import com.lanretro.vsep.IVirtualNetwork;
import com.lanretro.vsep.VSEPException;
import com.lanretro.vsep.installer.Arguments;
import com.lanretro.vsep.installer.Installer;
import com.lanretro.vsep.installer.Log4j;
import com.lanretro.vsep.installer.PasswordField;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.HostVirtualNicConfig;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.VirtualMachine;

import de.tu_darmstadt.informatik.rbg.mhartle.sabre.HandlerException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axis.encoding.Base64;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Represents a VMWare host (physical host)
 */
public class VMWareHost implements IVirtualHost {

	/** Log4j logger to log info messages */
	private static final Logger logger = Log4j.getLogger(VMWareHost.class);

	/** Console logger to log user messages */
	private static final Logger consoleLogger = Log4j.getConsoleLogger();

	/**
	 * List of supported product names (matched ignoring case)
	 */
	private static final String[] SUPPORTED_HOSTS = { "VMware ESX", "VMware ESXi" };

	/** Minimum allowed VMware host version */
	private static final VersionNumber HOST_4_1_VERSION = new VersionNumber(new int[] { 4, 1, 0, 0 });

	/** Minimum allowed VMware host build (Update 1) for vSphere 4.1 */ 
	private static final int HOST_4_1_MIN_BUILD = 433742;

	/**
	 * Port group treated as the private service network: getPrivateNetwork returns only this one
	 * and getNetworks leaves it out. Matching is exact and case-sensitive.
	 */
	static final String VMSERVICE_PORTGROUP_NAME =
			GlobalSettings.getStringSetting("host.symantecpg.name", "vmservice-vshield-pg");

	/**
	 * SVA_IP and SVA_PORT form the socket address that initialRegistration hands to the vShield
	 * Manager; both can be overridden through GlobalSettings.
	 */
	static final String SVA_IP = GlobalSettings.getStringSetting("host.sva.ip", "169.254.1.40");

	private static final int SVA_PORT = GlobalSettings.getIntSetting("host.sva.port", 48651);

	/** Minimum allowed vShield Endpoint version (first character of the version string) */
	private static final char VSHIELD_ENDPOINT_MIN_API = '2';

	/** Represents all VMWare environment, such as vCenter server, host, VM, etc... */
	private final VMWareEnv env;

	/** Internal reference to the underlying vijava HostSystem object */
	private final HostSystem hostSystem;

	/**
	 * Create VMWareHost
	 * @param env The VMWare environment (vCenter)
	 * @param hostSystem The host system (physical host)
	 */
	public VMWareHost(VMWareEnv env, HostSystem hostSystem) {
		this.env = env;
		this.hostSystem = hostSystem;
	}

	/**
	 * Get the virtual machines which are running in this host
	 * @return List of virtual machines in the host
	 * @throws VSEPException 
	 */
	@Override
	public List<IVirtualMachine> getVirtualMachines() throws VSEPException {

		try {

			// Each VM is wrapped with this host as its owner; any failure, including remote
			// faults, is rethrown as a VSEPException below.
			VirtualMachine[] vmArray = hostSystem.getVms();
			List<IVirtualMachine> vms = new ArrayList<IVirtualMachine>(vmArray.length);
			for (VirtualMachine vm : vmArray) vms.add(new VMWareVM(env, this, vm));
			return vms;

		} catch (Exception e) {

			throw new VSEPException(e);		
		}
	}

	@Override
	public IVirtualMachine upgradeSecurityVirtualMachine(IVirtualMachine sva,
			String vmName, String vmPassword, String ovaFilePath)
			throws VSEPException {
		// TODO Auto-generated method stub
		return null;
	}

	/**
	 * Parses pairs of ASCII hex digits into bytes, high digit first, e.g. "3f" gives 3*16+15 = 63.
	 * Only 0-9 and lowercase a-f are accepted; anything else throws. The loop runs length/2 times,
	 * so an odd trailing character is ignored.
	 */
	private static byte[] hexToBytes(byte[] byteArray) throws VSEPException {
		byte[] returnByteArray = new byte[byteArray.length/2];
		for (int i=0; i<byteArray.length/2; i++) {

			int byteValue = byteArray[i*2];
			if (byteValue >= 'a' && byteValue <= 'f') {
				byteValue -= 'a';
				byteValue += 10;
			} else if (byteValue >= '0' && byteValue <= '9') {
				byteValue -= '0';
			} else {
				throw new VSEPException("corrupt cert data.");
			}
			int lowerByteValue = byteArray[i*2+1];
			if (lowerByteValue >= 'a' && lowerByteValue <= 'f') {
				lowerByteValue -= 'a';
				lowerByteValue += 10;
			} else if (lowerByteValue >= '0' && lowerByteValue <= '9') {
				lowerByteValue -= '0';
			} else {
				throw new VSEPException("corrupt cert data.");
			}
			// The value ranges 0..255 and the byte cast wraps values above 127, e.g. "ff" gives
			// 255, stored as -1.
			int value = byteValue*16+lowerByteValue;
			returnByteArray[i] = (byte)value;
		}
		return returnByteArray;
	}

	/**
	 * The cert file's first line is the manifest signature ("SHA1(sva.mf)= <hex>"), followed by a
	 * PEM certificate block. The certificate's SHA-1 fingerprint must equal a fixed value, and its
	 * public key must then verify the SHA1withRSA signature over the whole manifest file; any
	 * mismatch throws.
	 */
	private static void verifyCert(File cert, File manifest) 
			throws IOException, CertificateException, NoSuchAlgorithmException, VSEPException, InvalidKeyException, SignatureException {

		// Read in the manifest signature
		BufferedReader in = new BufferedReader(new FileReader(cert));
		// Kept until the manifest has been hashed; it is split and checked below.
		String manSig = in.readLine();

		// Read the Base-64-encoded certificate from the file.
		String firstCertificateLine = in.readLine();
		if (!firstCertificateLine.equals("-----BEGIN CERTIFICATE-----"))
			throw new IOException("Couldn't find certificate beginning");

		String encodedCertificateBytes = new String();
		boolean keepgoing = true;
		while (keepgoing) {
			String line = in.readLine();
			// Collection stops at the first line starting with five dashes, normally the END
			// CERTIFICATE line; body lines are joined without newlines before Base64 decoding.
			if (line.startsWith("-----")) {
				keepgoing = false;
			} else {
				encodedCertificateBytes += line;
			}
		}
		in.close();

		// Decode the Base-64 bytes.
		byte[] certificateBytes      = Base64.decode(encodedCertificateBytes);
		X509Certificate certificate  = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificateBytes));
		PublicKey pk = certificate.getPublicKey();

		// Verify the fingerprint
		//      quick check of certificate fingerprint to make sure this checks out
		String fingerprint = doFingerprint(certificate.getEncoded(),"SHA1");
		String expectedCertFingerPrint  = "be 89 4f 99 b8 70 da 5f ca 62 3f 7f 4a 85 d3 97 0a 46 cd e1";
		// doFingerprint returns lowercase colon-separated hex, so the space-separated constant is
		// converted to colons and compared ignoring case.
		String expectedCertFingerPrintInColonFormat  = expectedCertFingerPrint.replaceAll(" ", ":");

		if(!fingerprint.equalsIgnoreCase(expectedCertFingerPrintInColonFormat)) {
			throw new VSEPException("bad certificate, fingerprint: " +fingerprint);
		}

		// Verify the signature
		Signature signature  = Signature.getInstance("SHA1WithRSA");
		signature.initVerify(pk);

		// The whole manifest file is the signed content; it is fed to the verifier in 8 KB chunks.
		FileInputStream f = new FileInputStream(manifest);
		byte[] buffer = new byte[8192];
		int len;
		while ((len = f.read(buffer)) != -1) {
			signature.update(buffer, 0, len);
		}
		f.close();

		// Splitting on "= " separates label and hex signature, e.g. "SHA1(sva.mf)= 0a1b" gives
		// ["SHA1(sva.mf)", "0a1b"].
		String[] sigArray = manSig.split("= ");

		if(!"SHA1(sva.mf)".equals(sigArray[0])) {
			throw new VSEPException("bad certificate");
		}


		// decode current signature bytes:
		byte [] manBytes = hexToBytes(sigArray[1].getBytes());

		// The signature hex is converted to raw bytes by hexToBytes before verification.
		if (!signature.verify(manBytes)){

			throw new VSEPException("bad certificate");
		}

	}


	/**
	 * Reads the file provided and updates the shaHash with hash for contents of file
	 *       
	 * @param fileName 				file whose contents will be read.
	 * @param shaHash				input array which is used to return the hash calculated.
	 * @return						the file contents read.
	 * @throws IOException			if the file cannot be found or read
	 * @throws NoSuchAlgorithmException if SHA-1 is not available
	 */
	private static String readHash(String fileName, byte[] shaHash)
			throws IOException, NoSuchAlgorithmException {

		// create an sha hash calculator
		FileInputStream fs = new FileInputStream(fileName);
		BufferedInputStream bs = new BufferedInputStream(fs);
		DataInputStream ds = new DataInputStream(bs);
		// The buffer is sized from available() when the stream opens, and readFully fills it, so
		// one pass both hashes the bytes and collects them as text.
		byte[] fileData = new byte[ds.available()];
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

		// read the file and calculate the sha hash
		String in = "";
		while (ds.available() != 0) {

			ds.readFully(fileData);
			messageDigest.update(fileData, 0, fileData.length);
			in = in.concat(new String(fileData));
		}
		ds.close();

		// A SHA-1 digest is 20 bytes, so callers must pass a shaHash array of at least 20 bytes.
		byte[] byHash = messageDigest.digest();
		for(int i =0; i< byHash.length; i++)
			shaHash[i] = byHash[i];

		return in;
	}

	/**
	 * Converts the bytes to a lowercase hex string
	 * 
	 * @param data	bytes to convert
	 * @return		hex string, two characters per byte
	 */
	public static String convertToHex(byte[] data) { 

		// Each byte gives two characters: the high nibble (unsigned shift and mask) and then the
		// low nibble. The do-while runs exactly twice because two_halfs goes 0, then 1. Example:
		// 0xA7 gives 10, written 'a', then 7, giving "a7". There are no separators, which matches
		// the manifest's hex format.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) { 
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do { 
				if ((0 <= halfbyte) && (halfbyte <= 9)) 
					buf.append((char) ('0' + halfbyte));
				else 
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		} 
		return buf.toString();
	} 

	/**
	 * Deletes the directory provided
	 * 
	 * @param tempdir	directory that needs to be removed
	 */
	void deleteDirectory(File tempdir) {

		// Removes each direct entry of the directory and then the directory itself.
		for (String child : tempdir.list()) {

			File file = new File(tempdir, child);
			file.delete();
		}

		tempdir.delete();
	}

	/**
	 * Installs SVA on this host from the provided ova parameters.  Returns the newly installed VM
	 * 
	 * @param args		inputs for the installation
	 * @param ds		datastore in which to install the SVA
	 * @param net	    network in which to install the SVA	
	 * @return SVA VM that got installed
	 * 
	 * @throws IOException
	 * @throws VSEPException
	 * @throws InterruptedException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws HttpRequestError
	 */
	private VMWareVM installSVA(Arguments args, InetAddress hostAddr, VMWareDatastore ds, IVirtualNetwork net)
			throws IOException, VSEPException, InterruptedException, ParserConfigurationException, SAXException, VMWareVSM.HttpRequestError {

		// The datastore unpacks the OVA named in args and returns the extraction directory, which
		// must hold sva.ovf, sva.cert and sva.mf.
		File extracted = ds.unTarOva(args);
		String tempath = extracted.getPath();

		String ovfFile  = tempath + "/sva.ovf";
		String certFile = tempath + "/sva.cert";
		String mfFile   = tempath + "/sva.mf";

		File certF = new File(certFile);
		File manF  = new File(mfFile);

		// Certificate, key, algorithm and signature exceptions always abort. Any other exception,
		// such as an IOException from a missing or malformed file, aborts unless args.force is
		// set, in which case the user decides.
		try {

			verifyCert(certF, manF);

		} catch (CertificateException ce1){

			throw new VSEPException(ce1);

		} catch (InvalidKeyException ie){

			throw new VSEPException(ie);

		} catch (NoSuchAlgorithmException ne1){

			throw new VSEPException(ne1);

		} catch (SignatureException se){

			throw new VSEPException(se);

		} catch (Exception e){

			if (!args.force) {

				throw new VSEPException(e);

			} else {

				// queryUser is given "YyNn" as the allowed answers; only N (either case) aborts,
				// and Y falls through to the hash check.
				String ans =  Installer.queryUser(
						"SVA Certificate error: " +e.getMessage() +"\n" + 
								"Do you want to ignore this and install anyway [Y|N]? ", "YyNn");

				if (ans.equalsIgnoreCase("N")) {
					throw new VSEPException(
							"Installation aborted on host " +
									hostAddr.getHostAddress() + " due to SVA certificate error."
							);
				}

			}
		}

		// Both buffers match the 20-byte SHA-1 length that readHash copies into them.
		byte[] ovfHash = new byte[20];
		byte[] mfHash = new byte[20];
		String mfFileContents = null;
		try {

			// Only the OVF's hash is kept. The manifest's text is kept so that its entries can be
			// parsed.
			readHash(ovfFile, ovfHash);
			mfFileContents = readHash(mfFile, mfHash);

		} catch (NoSuchAlgorithmException e) {

			throw new VSEPException(e);
		}

		// Splits on CRLF, CR or LF, so manifests with any line-ending style parse alike.
		String[] lines = mfFileContents.split("\r\n|\r|\n");

		Map<String,String> manifestMap = new HashMap<String,String>();
		for(int i = 0; i < lines.length; i++) {

			// Every line must contain "=". The key keeps the text before it and the value is
			// trimmed, e.g. "SHA1(sva.ovf)= ab12" maps "SHA1(sva.ovf)" to "ab12".
			String[] keys =  lines[i].split("=");
			String hashValue = keys[1].trim();
			manifestMap.put(keys[0],hashValue);
		}

		String ovfHashStr = convertToHex(ovfHash);
		String ovfExpectedHashStr = manifestMap.get("SHA1(sva.ovf)");

		// Upload happens only when the manifest has an sva.ovf entry equal to the lowercase hex of
		// the computed hash. A missing entry fails the same way as a mismatch.
		if(ovfExpectedHashStr != null && ovfExpectedHashStr.equals(ovfHashStr)) {

			String appName = args.svaHostname;
			logger.debug("Uploading SVA template: " + appName);
			// The parsed manifest map is handed to uploadOVF along with the OVF path, the SVA
			// hostname and the network.
			VMWareVM sva = ds.uploadOVF(args, hostAddr, ovfFile, appName,
					net, true, manifestMap);
			// The new VM is powered on before it is returned to installSecurityVirtualAppliance.
			sva.setPowerState(IVirtualMachine.POWER_STATE.ON);
			return sva;

		} else {

			throw new VSEPException("sva.ovf manifest SHA fails.");
		}
	}

	private void registerSVA(Arguments args, IVirtualMachine sva, VMWareDatastore ds,
			IVirtualNetwork vshieldsNet, VMWareVSM vsm)
					throws IOException, VSEPException, InterruptedException, ParserConfigurationException,
					SAXException, VMWareVSM.HttpRequestError, HandlerException {

		try {
			// Any failure from the two-argument registerSVA is replaced by a VSEPException whose
			// message names only the manager's IP.
			registerSVA(vsm, sva);
		} catch(Exception e){

			throw new VSEPException("Unable to register with vShield Manager " + vsm.getIp());
		}
	}

	@Override
	public void validateVSMPassword(Arguments args) throws VSEPException, InterruptedException
	{
		// The user is prompted only when no password came in args; otherwise the supplied one is
		// tested once.
		boolean prompt = (args.vshieldPassword == null);

		VMWareVSM vsm = null;

		// Allows two prompted attempts. A supplied password that is rejected aborts on the first
		// pass (see the condition in the forbidden handler).
		for(int i=0; i<2; i++) {

			String creds = null;
			if (prompt)
				creds  = PasswordField.readPassword("Enter the vShield Manager password for [" + args.vshieldUsername + "]: ");
			else
				creds  = args.vshieldPassword;

			vsm = new VMWareVSM(args.vshieldIPAddress, args.vshieldUsername, creds);

			try {

				// The endpoint check uses this host's managed object ID from getID.
				if(!vsm.isEndpointInstalled(getID())) {

					throw new VSEPException("SVA not installed because vShield Endpoint was not detected on the host." +
							"  Install vShield Endpoint before you install the SVA");
				}

				String vshieldEndpointVersion = vsm.getEndpointVersion();

				// Compares only the first character of the version string, e.g. "1.0" is rejected
				// and "5.5" passes.
				if( vshieldEndpointVersion.charAt(0) < VSHIELD_ENDPOINT_MIN_API ) {

					throw new VSEPException(
							"SVA not installed because vShield Endpoint 2.0 or later was not detected on the host." +
									"  Upgrade to latest vShield Endpoint before you install the SVA");
				}

			} catch (IOException e) {

				throw new VSEPException(e.getMessage());

			} catch (VMWareVSM.HttpForbiddenError e) {

				// Aborts on the second prompted failure or on the first failure of a supplied
				// password; otherwise it warns and loops for a new prompt.
				if((prompt && i == 1)||(!prompt && i==0))
				{
					if(prompt && i == 1) {

						consoleLogger.error("Maximum password attempt faild. Aborting..!!");

					} else if (!prompt && i==0){

						consoleLogger.error("Authentication failed.!! Please see log file for more details");
					}

					logger.error("Connection to vShield Manager failed. One of the following could be reason for failure : "
							+ "(1)Wrong VSM credentials (2)VSM password expired (3)VSM service not running (4)VSM license expired");

					throw new VSEPException(e.getMessage());

				} else {

					consoleLogger.warn("Password incorrect, try again.");
					continue;
				}

			} catch (VMWareVSM.HttpRequestError e) {

				throw new VSEPException(e.getMessage());
			}

			// Reached only after both endpoint checks pass, so args holds a confirmed password for
			// the later vShield calls.
			args.vshieldPassword = creds;
			break;  //authentication was correct break..
		}
	}

	@Override
	public void initialRegistration(Arguments args) throws VSEPException, InterruptedException {

		VMWareVSM vsm = new VMWareVSM(args.vshieldIPAddress, args.vshieldUsername, args.vshieldPassword);
		// The fixed SVA address and port from settings are sent, not an address read from the
		// deployed VM.
		InetSocketAddress svaSocketAddress = new InetSocketAddress(SVA_IP, SVA_PORT);
		try {

			vsm.initialRegistration(svaSocketAddress);

		} catch (IOException e) {

			throw new VSEPException(e.getMessage());
		}
	}

	@Override
	public void unregisterSVA(Arguments args, Map<Integer, String> protectedVirtualMachines) throws VSEPException {

		VMWareVSM vsm = new VMWareVSM(args.vshieldIPAddress, args.vshieldUsername, args.vshieldPassword);

		try {

			// The SVA is looked up among this host's VMs. When none is found, a null ID is still
			// passed on with the protected VM map.
			IVirtualMachine foundSVA = getSVA();
			String svaId = null;
			if (foundSVA != null) {

				svaId = foundSVA.getID();
			}

			vsm.unregisterSVA(svaId, protectedVirtualMachines);

		} catch (IOException e) {

			throw new VSEPException(e.getMessage());
		}
	}

	/**
	 * Registers VSEP / SVA with the vShield Manager
	 *
	 * @throws VSEPException if an error occurs during registration
	 */
	@Override
	public void registerSecurityVirtualAppliance(Arguments args, IVirtualMachine tpl, IDatastore ds, IVirtualNetwork net)
			throws VSEPException {

		VMWareVSM vsm = new VMWareVSM(args.vshieldIPAddress, args.vshieldUsername, args.vshieldPassword);

		try {

			// ds is cast to VMWareDatastore; a ClassCastException or any other non-VSEP failure is
			// wrapped below, while VSEPException is rethrown unchanged so it is not wrapped twice.
			registerSVA(args, tpl, (VMWareDatastore)ds, net, vsm);
			return;

		} catch (VSEPException ve) {

			throw ve;

		} catch (Exception e) {

			throw new VSEPException(e);
		}
	}

	/**
	 * Installs VSEP / SVA on the host, based on the parameters specified.
	 * 
	 * @param args		the installation arguments
	 * @param ds		the datastore to install on 
	 * @param net		the network to install on
	 * @return			the VSEP / SVA virtual machine that got installed
	 * @throws VSEPException if an error occurs installing the SVA
	 */
	@Override
	public IVirtualMachine installSecurityVirtualAppliance(Arguments args, InetAddress hostAddr, IDatastore ds, IVirtualNetwork net)
			throws VSEPException {

		// The datacenter name is checked before anything is unpacked, so a bad name fails without
		// touching the datastore.
		String dataCenterName = getDataCenter().getName();

		final char ESCAPE_CHAR_FORWARDSLASH = '2';
		final char ESCAPE_CHAR_BACKSLASH = '5';
		String ESCAPE_SEQUENCE_FORWARDSLASH = "%" +ESCAPE_CHAR_FORWARDSLASH +"f";
		String ESCAPE_SEQUENCE_BACKSLASH = "%" +ESCAPE_CHAR_BACKSLASH +"c";


		if(dataCenterName.contains(ESCAPE_SEQUENCE_FORWARDSLASH) || dataCenterName.contains(ESCAPE_SEQUENCE_BACKSLASH)) {

			// Data center names holding escaped slashes (%2f) or backslashes (%5c) are rejected
			throw new VSEPException("DataCenter name cannot contain '/' or '\\' characters");
		}

		try {

			return installSVA(args, hostAddr, (VMWareDatastore)ds, net);

		} catch (VSEPException ve) {

			throw ve;

		} catch (IOException ie ) {

			// IOExceptions, such as failures while unpacking the OVA, keep only their message,
			// with this prefix.
			throw new VSEPException( "Error unpacking the SVA ova file: " + ie.getMessage());

		} catch (Exception e) {

			throw new VSEPException(e);
		}
	}

	/**
	 * Registers the SVA with the vShield Manager
	 * 
	 * @param vsm	vShield manager to register with
	 * @param sva	The VM representing the SVA
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws HttpRequestError
	 * @throws VSEPException
	 */
	private void registerSVA(VMWareVSM vsm, IVirtualMachine sva)
			throws IOException, ParserConfigurationException, SAXException, VMWareVSM.HttpRequestError,
			VSEPException {

		// The VM's ID (its managed object value) is what the vShield Manager registers.
		String moid = sva.getID();
		vsm.registerSVA(moid);
		logger.info("Registered SVA, moid = " + moid);
	}

	@Override
	public String toString() {

		return getName();
	}

	/**
	 * Returns the name of the host (vijava ManagedEntity)
	 * 
	 * @return Name of the host 
	 */
	@Override
	public String getName() {

		return hostSystem.getName();
	}

	/**
	 * Returns product name - "VMWare ESX"
	 * 
	 * @return Product name of the host 
	 */
	String getProductName() {

		return hostSystem.getConfig().getProduct().getName();
	}

	/**
	 * Returns the product version (4.1.0)
	 * 
	 * @return Product version
	 */
	VersionNumber getProductVersion() {

		return new VersionNumber(hostSystem.getConfig().getProduct().getVersion());
	}

	/**
	 * Returns the product build 
	 * 
	 * @return Product build
	 */
	String getBuild() {

		return hostSystem.getConfig().getProduct().getBuild();
	}


	/**
	* Returns the data center path.
	* 
	* @return The data center path
	*/
	public String getDataCenterPath() {
		// Walks up from the datacenter through parent Folders and prepends "name/" for each folder
		// that has a parent, so the root folder is skipped. Example: root > East > Lab >
		// datacenter gives "Lab/", then "East/Lab/", and the root adds nothing. A datacenter
		// directly under root gives "".
		ManagedEntity tmp = getDataCenter();
		ManagedEntity parent = null;
		StringBuilder dcPath = new StringBuilder("");
		while(true){
			parent = tmp.getParent();
			if(parent == null)
				break;
			if(!parent.getMOR().getType().equals("Folder"))
				break;
			tmp = parent;
			if((parent.getParent() != null)){
				dcPath.insert(0, "/");
				dcPath.insert(0, parent.getName());
			}
		}
		return dcPath.toString();
	}

	/**
	 * Returns the data center of this host
	 * 
	 * @return The data center hosting this host
	 */
	public Datacenter getDataCenter() {
		// Climbs the parent chain from the host until it finds an entity whose MOR type is
		// "Datacenter"; returns null if the chain ends first.
		ManagedEntity tmp = hostSystem;
		ManagedEntity parent = null;
		while(true){
			parent = tmp.getParent();
			if(parent == null)
				break;
			if(parent.getMOR().getType().equals("Datacenter"))
				break;
			tmp = parent;
		}
		if(parent==null)
			return null;
		return (Datacenter) parent;
	}

	/**
	 * Returns the datastores available for this host
	 * 
	 * @return Datastores available for this host
	 * @throws VSEPException if error occurs enumerating datastores
	 */
	@Override
	public List<IDatastore> getDatastores() throws VSEPException {

		try {

			// Each datastore is wrapped with this host as its owner; any failure is rethrown as a
			// VSEPException.
			Datastore[] dsArray = hostSystem.getDatastores();
			List<IDatastore> dsList = new ArrayList<IDatastore>(dsArray.length);

			for (Datastore datastore : dsArray) {
				dsList.add(new VMWareDatastore(env, this, datastore));
			}

			return dsList;

		} catch (Exception e) {

			throw new VSEPException(e);
		}
	}

	@Override
	public boolean isCompatibleWithSecurityVirtualMachine() {

		// Check that ESX supports security virtual machine deployment:
		//  - supported product
		//  - 4.1 Update 1 or higher
		//  - VMWare host powered on

		boolean isProductSupported = false;

		String hostProduct = getProductName();

		for (String name : SUPPORTED_HOSTS) {

			if (hostProduct.equalsIgnoreCase(name)) {

				isProductSupported = true;
				break;
			}
		}

		if (!isProductSupported) {

			logger.info("Product no supported");
			return false;
		}

		VersionNumber hostVersion = getProductVersion();

		int versionCompare = HOST_4_1_VERSION.compare(hostVersion);		

		if (versionCompare > 0) {

			logger.info("Product too old: " + "min version - " + HOST_4_1_VERSION + " > " +  getProductVersion());
			return false;
		}

		// On exactly version 4.1.0.0 the build must be at least the Update 1 build.

		if (versionCompare == 0) {

			// Integer.decode parses the build string, e.g. "433742" passes and "348481" fails.
			// decode also reads "0x" prefixes as hex and a leading 0 as octal.
			int hostBuild = Integer.decode(getBuild());
			if (hostBuild < HOST_4_1_MIN_BUILD) {
				logger.info("Product too old: " + "min version - " + HOST_4_1_VERSION + 
						" " + HOST_4_1_MIN_BUILD + " > " +  getProductVersion() + " " + hostBuild);
				return false;
			}
		}

		// Power state is checked last, so a powered-off host with a supported version still
		// returns false.
		HostSystemPowerState state = hostSystem.getRuntime().getPowerState();
		if (state != HostSystemPowerState.poweredOn) {

			logger.info("Host not powered on");
			return false;
		}

		return true;
	}

	/**
	 * Returns the virtual machine reference if SVA is running in this host
	 * @return returns the virtual machine reference
	 * @throws VSEPException 
	 */
	@Override
	public IVirtualMachine getSVA() throws VSEPException {

		// Returns the first VM that reports itself as a security VM, or null if none does.
		List<IVirtualMachine> vms = getVirtualMachines();
		for (IVirtualMachine vm : vms) {

			if (vm.isSecurityVirtualMachine()) return vm;
		}

		return null;
	}

	/**
	 * Returns the ID of the VMWareHost
	 * 
	 * @return The ID of the host
	 */
	@Override
	public String getID() {

		// The managed object reference value serves as the host ID, e.g. in the endpoint check at
		// validateVSMPassword.
		return hostSystem.getMOR().getVal();
	}

	/**
	 * Get the private port group network, or null if it is absent
	 * @throws RemoteException 
	 * @throws RuntimeFault 
	 * @throws InvalidProperty 
	 */
	VMWareNetwork getPrivateNetwork() throws InvalidProperty, RuntimeFault, RemoteException {

		// Returns the first network whose name exactly equals VMSERVICE_PORTGROUP_NAME, wrapped
		// with the environment's service instance.
		Network[] networks = hostSystem.getNetworks();
		for (Network privateNetwork : networks) {

			if (privateNetwork.getName().equals(VMSERVICE_PORTGROUP_NAME)) return new VMWareNetwork(env.getServiceInstance(), privateNetwork);
		}

		return null;
	}

	/**
	 * Returns the networks for this host
	 * 
	 * @return Networks for this host
	 * @throws VSEPException if error occurs enumerating networks
	 */
	@Override
	public List<IVirtualNetwork> getNetworks() throws VSEPException {

		List<IVirtualNetwork> networks = new ArrayList<IVirtualNetwork>();

		try {

			for (Network network : hostSystem.getNetworks()) {

				String nName = network.getName();
				logger.debug("Network: " + nName);

				// Every network except the private port group is returned.
				if (!nName.equals(VMSERVICE_PORTGROUP_NAME))  {

					logger.debug("Skipping network");
					networks.add(new VMWareNetwork(env.getServiceInstance(), network));
				}
			}

			return networks;

		} catch (Exception e) {

			throw new VSEPException(e);
		}			
	}

	/**
	 * Returns the managed object reference for this host system
	 * 
	 * @return The managed object reference of this host
	 */
	ManagedObjectReference getMOR() {

		return hostSystem.getMOR();
	}

	ResourcePool getResourcePool() {
		// The cast requires the host's parent to be a ComputeResource; the pool returned is that
		// compute resource's root pool.
		ComputeResource cr = (ComputeResource)hostSystem.getParent();
		return cr.getResourcePool();
	}

	/**
	 * Returns the host system for this host
	 * 
	 * @return The host system of this host
	 */
	HostSystem getHostSystem() {

		return hostSystem;
	}

	/**
	 * Finds the first IP address on this host that is reachable and returns it, or null if
	 * none is reachable
	 * 
	 * @return The first reachable IP address on this host
	 * @throws InvalidProperty
	 * @throws RuntimeFault
	 * @throws RemoteException
	 */
	public String getReachableIP() throws InvalidProperty, RuntimeFault, RemoteException {

		// Timeout in milliseconds, 3000 unless set. Virtual NICs are tried in configuration order.
		int timeout = GlobalSettings.getIntSetting("host.reachableip.timeout", 3000);			
		HostVirtualNicConfig[] configs = hostSystem.getHostNetworkSystem().getNetworkConfig().getVnic();

		String strAddress;
		for (HostVirtualNicConfig nic : configs) {

			strAddress = nic.getSpec().getIp().getIpAddress(); 		
			try {

				InetAddress address = InetAddress.getByName(strAddress);
				if (address.isReachable(timeout)) return strAddress;

				logger.debug("IP not reachable: " + strAddress);

			} catch (Exception e) {

				// A lookup or reachability error for one NIC is logged and that NIC is skipped;
				// null is returned only after all NICs have been tried.
				logger.debug("Testing adddress failed: " + strAddress, e);

				continue;
			}
		}

		return null;		
	}

	public void uploadIsoFile(String uploadUrl, File isoFile) throws IOException, VSEPException {

		HttpsURLConnection conn = null;
		OutputStream out = null;
		
		try {
			// The session cookie from the live vijava connection authenticates the HTTPS PUT.
			String cookieStr = env.getServiceInstance().getServerConnection().getVimService().getWsc().getCookie();
			conn = getHTTPConnection(uploadUrl, cookieStr);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.connect();
			
            long fileLen = isoFile.length();		
			// Files longer than Integer.MAX_VALUE bytes are rejected; this check runs after the
			// connection has been opened.
			if (fileLen > Integer.MAX_VALUE) {
				throw new VSEPException("Files of size more than 2 GB are not supported");
			}
			
			out = conn.getOutputStream();
            FileInputStream in = new FileInputStream(isoFile);
            byte[] buf = new byte[1024];
            int len = 0;
            // The file is streamed in 1 KB chunks straight to the request body.
            while ((len =  in.read(buf)) > 0) {		
				out.write(buf, 0, len);
			}		
            in.close();

			Boolean errorReturn = false;
			BufferedReader reader=null;
			// A status of 400 or more switches to the error stream and throws with its body; on
			// success the body is read and discarded.
			if(conn.getResponseCode() >= 400)
			{
				errorReturn = true;							
				reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));		
			} else 
			{
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			}					
			StringBuffer returnBuffer = new StringBuffer();
			String line;
			while (null != (line = reader.readLine())) 
			{
				returnBuffer.append(line);
				returnBuffer.append('\n');
			}			
			reader.close();
			if(errorReturn)
				throw new VSEPException("upload cdrom.iso returns error: " + returnBuffer.toString());

		} catch (IOException e) {

			// IOExceptions are rethrown with only their message; the finally block then
			// disconnects and closes the output stream.
			throw new VSEPException(e.getMessage());

		} finally {

			if (conn != null) conn.disconnect();
			if (out != null) out.close();
		}
	}
	
	/**
	 * Builds a PUT request carrying the session cookie, an octet-stream content type and "Expect:
	 * 100-continue"; the caller connects and writes the body.
	 */
	private static HttpsURLConnection getHTTPConnection(String urlStr, String cookieStr) throws IOException {
		 URL url = new URL(urlStr);	       
		 HttpsURLConnection conn = (HttpsURLConnection )url.openConnection();
		 conn.setDoOutput(true);
		 conn.setAllowUserInteraction(true);
		 conn.setRequestProperty("Cookie",cookieStr);        
		 conn.setRequestProperty("Content-Type","application/octet-stream");
		 conn.setRequestProperty("Expect", "100-continue");
		 conn.setRequestProperty("Content-Length", "1024");
		 conn.setRequestMethod("PUT");	        
		 return conn;
	}

	/**
	 * Runs a fingerprint method on the input byteArray and the specified algorithm.
	 * 
	 * @param  certificateBytes	- bytes to fingerprint
	 * @param  algorithm  - fingerprint algorithm, e.g., SHA1, MD5, etc.
	 * @return lowercase hex digest with the bytes separated by colons
	 * @exception NoSuchAlgorithmException if the algorithm is not available
	 */
	protected static String doFingerprint(byte[] certificateBytes, String algorithm) throws NoSuchAlgorithmException
	{
		// Each digest byte is masked to 0..255, written as hex, zero-padded to two characters and
		// joined with colons, e.g. {0x0a, 0xff} gives "0a:ff". This is the format verifyCert
		// compares against.
		MessageDigest          md = MessageDigest.getInstance(algorithm);

		md.update(certificateBytes);
		byte[] digest = md.digest();
		String hexString = "" ;
		for (int i = 0; i < digest.length; i++) 
		{
			if(i != 0) hexString+=":";
			int b = digest[i] & 0xff;
			String hex = Integer.toHexString(b);
			if (hex.length() == 1) hexString+='0';
			hexString += hex;
		}
		return hexString;
	}
}
