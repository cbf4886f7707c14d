/*
 * Parses the installer's command line into public fields that the rest of the installer reads, and
 * into which it stores prompted passwords. Words are scanned left to right. The two boolean
 * switches stand alone, the first word without "--" is the command, and every other "--" word
 * takes the next word as its value through set. FLAGS is what the usage text lists and is kept
 * apart from set, so a new flag needs both an entry there and a case in set.
 */
package com.lanretro.vsep.installer;

/**
 * The installer's command line: the command, then one flag a field
 */
public class Arguments {

	/** install or uninstall */
	public String command;

	/**
	 * These stay null until their flag is given; install and uninstall check for the ones they
	 * need, and vcenterPassword is filled by a prompt when left out.
	 */
	public String vcenterAddress;
	public String vcenterUsername;
	public String vcenterPassword;
	public String hostName;
	public String ovaPath;
	public String datastoreName;
	public String networkName;

	/**
	 * false unless the switch appears; these two take no value.
	 */
	public boolean force;
	public boolean debug;

	public String svaHostname;
	public String svaIPAddress;
	public String svaGateway;
	public String svaSubnet;
	public String svaDNS;
	public String svaAdminPassword;

	public String sylinkPath;
	public String contentMgrPath;

	public String vshieldIPAddress;
	public String vshieldUsername;
	public String vshieldPassword;

	/** Flags and their descriptions, for the usage text */
	static final String[][] FLAGS = {
		{ "--vcenter", "vCenter address" },
		{ "--vcenter-user", "vCenter user name" },
		{ "--vcenter-password", "vCenter password (prompted for when left out)" },
		{ "--host", "ESX host name, as vCenter knows it" },
		{ "--ova", "SVA OVA file (install)" },
		{ "--datastore", "datastore for the SVA (install)" },
		{ "--network", "network for the SVA's first NIC (install)" },
		{ "--sva-hostname", "SVA host name and VM name (install)" },
		{ "--sva-ip", "SVA fixed IP address; with gateway, subnet and DNS, else DHCP (install)" },
		{ "--sva-gateway", "SVA gateway (install)" },
		{ "--sva-subnet", "SVA subnet mask (install)" },
		{ "--sva-dns", "SVA DNS server (install)" },
		{ "--sva-admin-password", "SVA admin password (install)" },
		{ "--sylink", "sylink.xml file for the SVA's CD (install)" },
		{ "--content-manager", "content manager file for the SVA's CD (install)" },
		{ "--vshield-ip", "vShield Manager address" },
		{ "--vshield-user", "vShield Manager user name" },
		{ "--vshield-password", "vShield Manager password (prompted for when left out)" },
		{ "--force", "ask instead of refusing an OVA whose certificate check fails" },
		{ "--debug", "turn on debugging in the SVA" },
	};

	/**
	 * Parses the command line
	 * @throws IllegalArgumentException for an unknown flag, or a flag without its value
	 */
	public static Arguments parse(String[] argv) {

		// Fields start null or false, so an empty argv gives an Arguments with no command, which
		// run answers with the usage text.
		Arguments args = new Arguments();
		for (int i = 0; i < argv.length; i++) {

			// Example: for "install --host esx1 --force", i=0 sets the command, i=1 takes "esx1"
			// as the host and moves past it, and i=3 sets force.
			String flag = argv[i];
			if (flag.equals("--force")) {
				args.force = true;
			} else if (flag.equals("--debug")) {
				args.debug = true;
			} else if (!flag.startsWith("--")) {
				// A second bare word is refused, so a stray word cannot replace the command.
				if (args.command != null) throw new IllegalArgumentException("Unexpected argument: " + flag);
				args.command = flag;
			} else if (i + 1 == argv.length) {
				throw new IllegalArgumentException("Missing value for " + flag);
			} else {
				// ++i moves past the value so it is not read again as a flag or command; a value
				// that itself starts with "--" is still taken as the value.
				args.set(flag, argv[++i]);
			}
		}
		return args;
	}

	private void set(String flag, String value) {

		// Matching is exact and case-sensitive, and a flag given twice keeps its last value.
		switch (flag) {
		case "--vcenter": vcenterAddress = value; break;
		case "--vcenter-user": vcenterUsername = value; break;
		case "--vcenter-password": vcenterPassword = value; break;
		case "--host": hostName = value; break;
		case "--ova": ovaPath = value; break;
		case "--datastore": datastoreName = value; break;
		case "--network": networkName = value; break;
		case "--sva-hostname": svaHostname = value; break;
		case "--sva-ip": svaIPAddress = value; break;
		case "--sva-gateway": svaGateway = value; break;
		case "--sva-subnet": svaSubnet = value; break;
		case "--sva-dns": svaDNS = value; break;
		case "--sva-admin-password": svaAdminPassword = value; break;
		case "--sylink": sylinkPath = value; break;
		case "--content-manager": contentMgrPath = value; break;
		case "--vshield-ip": vshieldIPAddress = value; break;
		case "--vshield-user": vshieldUsername = value; break;
		case "--vshield-password": vshieldPassword = value; break;
		// "--Host" or "--host=esx1" also end here, since neither matches a case.
		default: throw new IllegalArgumentException("Unknown option: " + flag);
		}
	}
}
