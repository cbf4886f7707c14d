/*
 * Waits for vCenter tasks and turns a failed task into RemoteException. It also builds the ISO
 * image used as the SVA's configuration CD, which holds the sylink file, the content manager file
 * and a generated settings file. The settings file is written in a temporary folder that is
 * removed afterwards.
 */
package com.lanretro.vsep.vmware;

import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.mo.Task;

import de.tu_darmstadt.informatik.rbg.hatlak.iso9660.ISO9660File;
import de.tu_darmstadt.informatik.rbg.hatlak.iso9660.ISO9660RootDirectory;
import de.tu_darmstadt.informatik.rbg.hatlak.iso9660.impl.CreateISO;
import de.tu_darmstadt.informatik.rbg.hatlak.iso9660.impl.ISO9660Config;
import de.tu_darmstadt.informatik.rbg.hatlak.iso9660.impl.ISOImageFileHandler;
import de.tu_darmstadt.informatik.rbg.hatlak.rockridge.impl.RockRidgeConfig;
import de.tu_darmstadt.informatik.rbg.mhartle.sabre.HandlerException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;

/**
 * Helpers for vCenter tasks and for the SVA's configuration CD
 */
public class VMWareUtilities {

	/** Name, on the SVA's CD, of the file with the SVA's own settings */
	static final String SVA_SETTINGS_FILENAME = "sva.conf";

	/**
	 * Waits until the task ends
	 * @throws RemoteException with the task's fault, when the task failed
	 */
	public static void waitForTask(Task task) throws RemoteException, InterruptedException {

		// waitForTask blocks until the task ends; any result other than success goes on to the
		// fault.
		if (Task.SUCCESS.equals(task.waitForTask())) return;

		LocalizedMethodFault error = task.getTaskInfo().getError();
		// The fault's message and inner fault become the RemoteException's message and cause.
		throw new RemoteException(error.getLocalizedMessage(), error.getFault());
	}

	/**
	 * Writes an ISO 9660 image (with Rock Ridge names) holding the sylink file and the content
	 * manager file under their own names, and the settings file that the SVA reads at first boot
	 */
	public static void createISOFile(String sylinkXml, String contentMgr, File isoFile, boolean debug,
			String svaAdminPassword) throws IOException, HandlerException {

		// A temporary folder lets the settings file carry the exact name sva.conf inside the
		// image.
		File settingsDir = Files.createTempDirectory("sva-settings").toFile();
		File settings = new File(settingsDir, SVA_SETTINGS_FILENAME);
		// A missing password is written as an empty value, so the file never holds the word null.
		String adminPassword = svaAdminPassword == null ? "" : svaAdminPassword;
		// Example: debug true and password pw give the two lines "debug=true" and
		// "adminPassword=pw".
		Files.write(settings.toPath(), ("debug=" + debug + "\nadminPassword=" + adminPassword + "\n").getBytes(StandardCharsets.UTF_8));

		try {

			ISO9660RootDirectory root = new ISO9660RootDirectory();
			// Each file goes into the image root under its own file name.
			root.addFile(new ISO9660File(new File(sylinkXml)));
			root.addFile(new ISO9660File(new File(contentMgr)));
			root.addFile(new ISO9660File(settings));

			ISO9660Config config = new ISO9660Config();
			config.allowASCII(false);
			config.restrictDirDepthTo8(true);
			config.forceDotDelimiter(true);

			// Writes the image to isoFile; the two null arguments leave out Joliet and El Torito.
			new CreateISO(new ISOImageFileHandler(isoFile), root).process(config, new RockRidgeConfig(), null, null);

		} finally {

			// Runs even when building the image fails, so the file with the password does not stay
			// behind; the file goes first because the folder can only be deleted once it is empty.
			settings.delete();
			settingsDir.delete();
		}
	}
}
