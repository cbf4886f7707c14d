/*
 * Turns a command line into an exit status and carries out install or uninstall within one vCenter
 * session. run parses the arguments, dispatches on the command and maps the outcome to 0, 1 or 2.
 * install and uninstall both log in through connect, pick the host by name with choose and check
 * the vShield Manager credentials first, and they always log out in finally. readLine keeps one
 * reader on standard input, which queryUser and the no-console password prompt share.
 */
package com.lanretro.vsep.installer;

import com.lanretro.vsep.IDatastore;
import com.lanretro.vsep.IVirtualMachine;
import com.lanretro.vsep.IVirtualNetwork;
import com.lanretro.vsep.VSEPException;
import com.lanretro.vsep.vmware.VMWareEnv;
import com.lanretro.vsep.vmware.VMWareHost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The installer's start: installs the Security Virtual Appliance (SVA) on an ESX host through
 * vCenter and registers it with vShield Manager, or removes it again
 */
public class Installer {

	/** Log4j logger to log info messages */
	private static final Logger logger = Log4j.getLogger(Installer.class);

	/** Console logger to log user messages */
	private static final Logger consoleLogger = Log4j.getConsoleLogger();

	/** Standard input, shared by all prompts so that none reads ahead of another */
	private static BufferedReader stdin;
	/**
	 * Remembers which stream stdin wraps, so readLine builds a new reader when System.in has been
	 * replaced.
	 */
	private static InputStream stdinSource;

	public static void main(String[] argv) {

		// run returns the status instead of exiting, so it can be called without ending the JVM.
		System.exit(run(argv));
	}

	/**
	 * Runs the command line and returns the exit status: 0 on success, 1 on error, 2 for usage
	 */
	static int run(String[] argv) {

		Arguments args;
		try {

			args = Arguments.parse(argv);

		} catch (IllegalArgumentException e) {

			// The parse error is printed before the usage text, and the status is 2.
			System.out.println(e.getMessage());
			return usage();
		}

		// Only VSEPException and InterruptedException become status 1; unchecked exceptions leave
		// run.
		try {

			// The command is compared exactly; a missing command or any other word gives the usage
			// text and status 2 before any connection is made.
			if ("install".equals(args.command)) {
				install(args);
			} else if ("uninstall".equals(args.command)) {
				uninstall(args);
			} else {
				return usage();
			}
			return 0;

		} catch (VSEPException e) {

			// The log file gets the whole exception, the console only its message.
			logger.error("Command " + args.command + " failed", e);
			consoleLogger.error(e.getMessage());

		} catch (InterruptedException e) {

			consoleLogger.error("Interrupted");
		}
		return 1;
	}

	private static int usage() {

		System.out.println("Usage: java -jar vsep-installer.jar install|uninstall [options]");
		for (String[] flag : Arguments.FLAGS) System.out.printf("  %-22s %s%n", flag[0], flag[1]);
		return 2;
	}

	private static void install(Arguments args) throws VSEPException, InterruptedException {

		// Install-only options are checked before connect, so a missing one fails before any login
		// or password prompt.
		require(args.ovaPath, "--ova");
		require(args.datastoreName, "--datastore");
		require(args.networkName, "--network");
		require(args.svaHostname, "--sva-hostname");
		require(args.sylinkPath, "--sylink");
		require(args.contentMgrPath, "--content-manager");
		// From here on the session is open and must be logged out, which the finally does on
		// success and failure alike.
		VMWareEnv env = connect(args);
		try {

			VMWareHost host = choose(env.getHosts(), args.hostName, "host");
			// Checks the vShield Manager credentials before anything on the host is changed.
			host.validateVSMPassword(args);
			if (!host.isCompatibleWithSecurityVirtualMachine()) {
				throw new VSEPException("Host " + host + " cannot run the SVA: it needs VMware ESX or ESXi 4.1 Update 1"
						+ " or later, powered on");
			}
			IVirtualMachine installed = host.getSVA();
			// Install refuses a host that already has an SVA; it has to be uninstalled first.
			if (installed != null) throw new VSEPException("Host " + host + " already has an SVA: " + installed);

			IDatastore ds = choose(host.getDatastores(), args.datastoreName, "datastore");
			IVirtualNetwork net = choose(host.getNetworks(), args.networkName, "network");
			// A null answer means no address of the host could be reached; the address is then
			// handed to the install.
			String hostIP = host.getReachableIP();
			if (hostIP == null) throw new VSEPException("No address of host " + host + " is reachable");

			// UnknownHostException from getByName is an IOException, which the catch below wraps
			// as VSEPException.
			IVirtualMachine sva = host.installSecurityVirtualAppliance(args, InetAddress.getByName(hostIP), ds, net);
			// Registration follows the install and comes before registerSecurityVirtualAppliance,
			// which receives the new SVA.
			host.initialRegistration(args);
			host.registerSecurityVirtualAppliance(args, sva, ds, net);
			consoleLogger.info("Installed SVA " + sva.getName() + " (" + sva.getID() + ") on host " + host
					+ ", IP " + sva.getIP());

		} catch (IOException e) {

			// Wrapped so that run reports it like any other failure, with status 1.
			throw new VSEPException(e);

		} finally {

			env.logout();
		}
	}

	private static void uninstall(Arguments args) throws VSEPException, InterruptedException {

		// Uninstall needs only the connection options, which connect checks.
		VMWareEnv env = connect(args);
		try {

			VMWareHost host = choose(env.getHosts(), args.hostName, "host");
			host.validateVSMPassword(args);
			IVirtualMachine sva = host.getSVA();
			if (sva == null) throw new VSEPException("No SVA is installed on host " + host);

			// Keys are only a running count; the values, the virtual machine ids, are what vShield
			// Manager is sent.
			Map<Integer, String> protectedVirtualMachines = new HashMap<Integer, String>();
			for (IVirtualMachine vm : host.getVirtualMachines()) {
				// Every other VM on the host is collected, compared by id; for VMs with ids a, b
				// and the SVA's id, the map becomes {0:a, 1:b}.
				if (!vm.getID().equals(sva.getID())) protectedVirtualMachines.put(protectedVirtualMachines.size(), vm.getID());
			}
			// Unregistering comes before the SVA is powered off and destroyed.
			host.unregisterSVA(args, protectedVirtualMachines);

			// Name and id are read before destroy removes the VM.
			String removed = "SVA " + sva.getName() + " (" + sva.getID() + ")";
			// Only a VM that is ON is powered off first; SUSPEND and UNKNOWN go straight to
			// destroy.
			if (sva.getPowerState() == IVirtualMachine.POWER_STATE.ON) sva.setPowerState(IVirtualMachine.POWER_STATE.OFF);
			sva.destroy();
			consoleLogger.info("Removed " + removed + " from host " + host);

		} finally {

			env.logout();
		}
	}

	private static VMWareEnv connect(Arguments args) throws VSEPException {

		// Options that both commands need; hostName and the vShield values are checked here even
		// though they are used only after login.
		require(args.vcenterAddress, "--vcenter");
		require(args.vcenterUsername, "--vcenter-user");
		require(args.hostName, "--host");
		require(args.vshieldIPAddress, "--vshield-ip");
		require(args.vshieldUsername, "--vshield-user");
		if (args.vcenterPassword == null) {
			// The prompt appears only when the flag was left out, and the answer is stored in
			// args; a null at end of input is passed on as it is.
			args.vcenterPassword = PasswordField.readPassword("Enter the vCenter password for [" + args.vcenterUsername + "]: ");
		}
		return new VMWareEnv(args.vcenterAddress, args.vcenterUsername, args.vcenterPassword);
	}

	private static void require(String value, String flag) throws VSEPException {

		// Only null counts as missing; an empty value given on the command line passes.
		if (value == null) throw new VSEPException("Missing option " + flag);
	}

	/**
	 * Returns the item whose name (toString) is the given one
	 * @throws VSEPException naming the choices, when none is
	 */
	private static <T> T choose(List<T> items, String name, String what) throws VSEPException {

		// The names are collected only for the error message.
		List<String> names = new ArrayList<String>();
		for (T item : items) {

			// Matching uses toString, exactly and case-sensitively, and the first match wins;
			// "Datastore1" does not match "datastore1", and the error then lists the real names.
			if (item.toString().equals(name)) return item;
			names.add(item.toString());
		}
		// An empty list gives an error with nothing after "choose one of:".
		throw new VSEPException("Unknown " + what + " '" + name + "'; choose one of: " + String.join(", ", names));
	}

	/**
	 * Reads one line of standard input, or null at its end
	 */
	static synchronized String readLine() {

		// Synchronized, so concurrent prompts share one reader; it is built on first use and again
		// whenever System.in has been swapped, which drops anything the old reader had buffered.
		if (stdin == null || stdinSource != System.in) {

			stdinSource = System.in;
			stdin = new BufferedReader(new InputStreamReader(System.in));
		}
		try {

			return stdin.readLine();

		} catch (IOException e) {

			// A read error is treated like end of input.
			return null;
		}
	}

	/**
	 * Asks the user until the answer is one of the valid answers (single characters), and returns
	 * it; at the end of standard input the answer is N
	 */
	public static String queryUser(String prompt, String validAnswers) {

		while (true) {

			System.out.print(prompt);
			System.out.flush();
			String answer = readLine();
			// End of input answers N, so a run without an interactive input declines instead of
			// prompting forever.
			if (answer == null) return "N";
			answer = answer.trim();
			// Example: with validAnswers "YN", "Y" and " N " are accepted, while "y", "yes" and an
			// empty line repeat the prompt.
			if (answer.length() == 1 && validAnswers.contains(answer)) return answer;
		}
	}
}
