/*
 * Wraps one vSphere virtual machine, reached through the vim25 managed-object API, behind
 * IVirtualMachine: it maps power states and exposes the name, guest IP, object ID and removal. It
 * also prepares a security appliance. customize builds a two-adapter Linux guest customization
 * spec and applies it; createAndUploadCDIso builds an ISO locally, uploads it over HTTP into the
 * VM's datastore directory and attaches it as the virtual CD; markAsSVA writes extraConfig entries
 * that isSecurityVirtualMachine later reads. destroy removes that ISO before removing the VM.
 * Long-running vim25 calls here return Task objects that the code blocks on through
 * VMWareUtilities.waitForTask.
 */
package com.lanretro.vsep.vmware;

import com.lanretro.vsep.GlobalSettings;
import com.lanretro.vsep.IVirtualMachine;
import com.lanretro.vsep.VSEPException;
import com.lanretro.vsep.installer.Arguments;
import com.lanretro.vsep.installer.Log4j;
import com.vmware.vim25.ConcurrentAccess;
import com.vmware.vim25.CustomizationAdapterMapping;
import com.vmware.vim25.CustomizationDhcpIpGenerator;
import com.vmware.vim25.CustomizationFault;
import com.vmware.vim25.CustomizationFixedIp;
import com.vmware.vim25.CustomizationFixedName;
import com.vmware.vim25.CustomizationGlobalIPSettings;
import com.vmware.vim25.CustomizationIPSettings;
import com.vmware.vim25.CustomizationLinuxPrep;
import com.vmware.vim25.CustomizationSpec;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.InsufficientResourcesFault;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.InvalidDatastore;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.InvalidPowerState;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VmConfigFault;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import de.tu_darmstadt.informatik.rbg.mhartle.sabre.HandlerException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class VMWareVM implements IVirtualMachine{

	/**
	 * Value markAsSVA stores under SYMANTEC_SECURITY_OPTION; isSecurityVirtualMachine matches it
	 * with a case-sensitive equals, so "true" would not count.
	 */
	private static final String SYMANTEC_SERCURITY_OPTION_TRUE = "TRUE";

	private static final String SYMANTEC_SECURITY_OPTION = "symantec.security";

	private static final Logger logger = Log4j.getLogger(VMWareVM.class);

    /**
     * Used both as the temp-file prefix and as the remote file name, so the upload URL and the
     * datastore path built by getVirtualCDIsoPath point at the same file.
     */
    private static final String isoFilename = "cdrom.iso";

    private final VirtualMachine virtualMachine;
    private final VMWareHost host;
    private final VMWareEnv env;

	public VMWareVM(VMWareEnv aEnv, VMWareHost aHost, VirtualMachine aVirtualMachine){
        env = aEnv;
		host = aHost;
		virtualMachine = aVirtualMachine;
	}

    /**
     * Adapter 0 gets a fixed address only when all four sva values are non-null, otherwise DHCP;
     * adapter 1 always gets the fixed ip/netmask/gateway. The finished spec is validated against
     * this VM by checkCustomizationSpec, so an invalid spec raises CustomizationFault before any
     * task is started.
     */
    private CustomizationSpec getNetworkDeploymentSpec(String ip, String netmask, String gateway, String svaIPAddress, String svaGateway, String svaSubnet, String svaDNS, String svaHostname) throws CustomizationFault, RuntimeFault, RemoteException {
        CustomizationSpec s = new CustomizationSpec();
        CustomizationAdapterMapping mapping[] = new CustomizationAdapterMapping[2];

        // Example: svaDNS set but svaGateway null takes the DHCP branch, yet svaDNS still becomes
        // the global DNS server further down.
        if ((svaIPAddress != null) && (svaGateway != null) && (svaSubnet != null) && (svaDNS != null)) {
            // We're using a fixed IP address
            CustomizationIPSettings ipSettings = new CustomizationIPSettings();
            CustomizationFixedIp fixedIP = new CustomizationFixedIp();
            fixedIP.setIpAddress(svaIPAddress);
            ipSettings.setIp(fixedIP);
            ipSettings.setSubnetMask(svaSubnet);
            ipSettings.setGateway(new String[]{svaGateway});
            ipSettings.setDnsServerList(new String[]{svaDNS});

            mapping[0] = new CustomizationAdapterMapping();
            mapping[0].setAdapter(ipSettings);
        } else {
            // We're using default (DHCP) IP address
            CustomizationIPSettings ipSettings = new CustomizationIPSettings();
            CustomizationDhcpIpGenerator dhcpIP = new CustomizationDhcpIpGenerator();
            ipSettings.setIp(dhcpIP);

            mapping[0] = new CustomizationAdapterMapping();
            mapping[0].setAdapter(ipSettings);
        }

        // The second adapter never gets its own DNS list; name resolution comes only from the
        // global settings.
        CustomizationIPSettings ipSettings = new CustomizationIPSettings();
        CustomizationFixedIp fixedIP = new CustomizationFixedIp();
        fixedIP.setIpAddress(ip);
        ipSettings.setIp(fixedIP);
        ipSettings.setSubnetMask(netmask);
        ipSettings.setGateway(new String[]{gateway});

        mapping[1] = new CustomizationAdapterMapping();
        mapping[1].setAdapter(ipSettings);
        s.setNicSettingMap(mapping);

        CustomizationLinuxPrep identity = new CustomizationLinuxPrep();

        // Adding domain
        String domain = GlobalSettings.getStringSetting("vm.domain.name", "");
        logger.debug("Setting domain to: " + domain);
        identity.setDomain(domain);

            // Set hostname
        CustomizationFixedName fixedName = new CustomizationFixedName();
        logger.debug("Setting hostname to: " + svaHostname);
        fixedName.setName(svaHostname);
        identity.setHostName(fixedName);

        s.setIdentity(identity);

        CustomizationGlobalIPSettings globalIP = new CustomizationGlobalIPSettings();

        // adding Name Servers
        if (svaDNS != null) {
            globalIP.setDnsServerList(new String[]{svaDNS});
        }

        s.setGlobalIPSettings(globalIP);

        virtualMachine.checkCustomizationSpec(s);

        return s;
    }

    /**
     * Validation happens inside getNetworkDeploymentSpec, so a rejected spec throws before
     * customizeVM_Task is called; the method returns only after the task finishes.
     */
    protected void customize(Arguments arguments, String ip, String subnet, String gateway) throws CustomizationFault, RuntimeFault, RemoteException, InterruptedException {
        CustomizationSpec customSpec = getNetworkDeploymentSpec(ip, subnet, gateway, arguments.svaIPAddress, arguments.svaGateway, arguments.svaSubnet, arguments.svaDNS, arguments.svaHostname);
        Task task = virtualMachine.customizeVM_Task(customSpec);

        VMWareUtilities.waitForTask(task);
	}

	
    // --------
    // Start of ISO file creation
    // --------
    protected void createAndUploadCDIso(Arguments arguments, VMWareDatastore datastore, Folder folder) throws VSEPException, IOException, HandlerException {
        String svaDirectory = virtualMachine.getConfig().getFiles().getVmPathName(); // "[datastore] dir/file.vmx"
        svaDirectory = svaDirectory.replaceAll("^\\[.*\\] ", ""); // "dir/file.vmx"
        // Keeps only the text before the first slash, so "[ds1] a/b/x.vmx" yields "a".
        svaDirectory = svaDirectory.replaceAll("\\/.*$", ""); // "dir"

        URL serviceUrl = folder.getServerConnection().getUrl();

        String sylinkXml = arguments.sylinkPath;
        String contentMgr = arguments.contentMgrPath;

        // The local name gets a random suffix and is irrelevant remotely; deleteOnExit removes it
        // only when the JVM exits, not after the upload.
        File isoFile = File.createTempFile(isoFilename, "");
        isoFile.deleteOnExit();

		VMWareUtilities.createISOFile(sylinkXml, contentMgr, isoFile, arguments.debug, arguments.svaAdminPassword);

        Datacenter dc = host.getDataCenter();
        // The datacenter path and datastore name go into the query string URL-encoded, so names
        // with spaces or slashes survive, e.g. dsName "ds 1" becomes "ds+1".
        String dcPath = host.getDataCenterPath() + dc.getName();

        String httpUrl = serviceUrl.toString().replace("sdk", "folder");
        String path = "/" + svaDirectory + "/" +  isoFilename;

        try {
            path += "?dcPath=" + URLEncoder.encode(dcPath, "UTF-8") +
                    "&dsName=" + URLEncoder.encode(datastore.getName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this catch exists only to satisfy the
            // checked exception.
            throw new VSEPException("URL encode failed: " + e.getMessage());
        }

        httpUrl += path;

        host.uploadIsoFile(httpUrl, isoFile);

        // The bracketed datastore path form is what the VM's CD device refers to, unlike the HTTP
        // path used for the upload.
        String virtualCDIsoPath = getVirtualCDIsoPath(datastore, svaDirectory);

        datastore.connectVirtualCDToISO(virtualMachine, virtualCDIsoPath);
    }

    /**
     * Example: datastore "ds1" and directory "sva" give "[ds1] sva/cdrom.iso".
     */
    String getVirtualCDIsoPath(VMWareDatastore datastore, String svaDirectory) throws FileNotFoundException, HandlerException {
        String dsName = datastore.getName();
        String virtualCDIsoPath = "[" + dsName + "] " + svaDirectory + "/" + isoFilename;
        return virtualCDIsoPath;
    }

    void deleteVirtualCDIso(VMWareDatastore datastore, Folder folder) throws VSEPException, FileNotFoundException, HandlerException, FileFault, InvalidDatastore, RuntimeFault, RemoteException, InterruptedException {
        // Derives the directory the same way as createAndUploadCDIso, so the deleted file is the
        // one that was uploaded.
        String svaDirectory = virtualMachine.getConfig().getFiles().getVmPathName(); // "[datastore] dir/file.vmx"
        svaDirectory = svaDirectory.replaceAll("^\\[.*\\] ", ""); // "dir/file.vmx"
        svaDirectory = svaDirectory.replaceAll("\\/.*$", ""); // "dir"

        Datacenter dc = host.getDataCenter();

        String virtualCDIsoPath = getVirtualCDIsoPath(datastore, svaDirectory);

        datastore.deleteDatastoreFile(virtualCDIsoPath, dc);
    }
    // --------
    // End of ISO file creation
    // --------

	VMWareDatastore getDatastore() throws InvalidProperty, RuntimeFault, RemoteException{
		// Only the first datastore the VM uses is wrapped; an empty array throws
		// ArrayIndexOutOfBoundsException.
		Datastore[] datastores = virtualMachine.getDatastores();
		return new VMWareDatastore(env, host, datastores[0]);
	}
	
	@Override
	public String toString(){
		return getName();
	}
	
	@Override
	public POWER_STATE getPowerState() {
		// Any power state other than the three handled maps to UNKNOWN.
		VirtualMachinePowerState state = virtualMachine.getRuntime().getPowerState();
		switch(state){
		case poweredOff:
			return POWER_STATE.OFF;
		case poweredOn:
			return POWER_STATE.ON;
		case suspended:
			return POWER_STATE.SUSPEND;
		default:
			return POWER_STATE.UNKNOWN;		
		}
	}
	
	@Override
	public void setPowerState(POWER_STATE state) throws VSEPException {
		Task task = null;
		try{
			switch(state){
			case ON:
				task = virtualMachine.powerOnVM_Task(host.getHostSystem());
				break;
			case OFF:
				task = virtualMachine.powerOffVM_Task();
				break;
			case SUSPEND:
				task = virtualMachine.suspendVM_Task();
				break;
			default:
				return;
			}
			VMWareUtilities.waitForTask(task);
        }catch(Exception e){
            throw new VSEPException(e);
        }
	}

	/**
	 * Adds the key when absent or overwrites a null or different value, mutating the map in place;
	 * the result tells the caller whether a reconfigure is needed. Example: map {"a"="1"}:
	 * ("a","1") gives false, ("a","2") sets the value and gives true.
	 */
	private static boolean updateValue(String key, String value, Map<String,OptionValue> valueMap){
		OptionValue optionValue;
		boolean update = false;
		if (!valueMap.containsKey(key)){
			update = true;
			optionValue = new OptionValue();
			optionValue.setKey(key);
            valueMap.put(key, optionValue);
        }else{
            optionValue = valueMap.get(key);
        }
        if (optionValue.getValue() == null || !optionValue.getValue().equals(value)){
            update = true;
            optionValue.setValue(value);
        }
		return update;
  }

	@Override
	public boolean isSecurityVirtualMachine(){
		// A VM with no config or no extraConfig counts as not marked; both key and value must
		// match exactly.
		VirtualMachineConfigInfo vminfo = virtualMachine.getConfig();
		if(null==vminfo) return false;
		OptionValue[] extraConfig=vminfo.getExtraConfig();
		if(null==extraConfig) return false;
		for(OptionValue optionValue: extraConfig){
			if (optionValue.getKey().equals(SYMANTEC_SECURITY_OPTION) 
					&& optionValue.getValue().equals(SYMANTEC_SERCURITY_OPTION_TRUE))
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String getName() {
		return virtualMachine.getName();
	}
	
	@Override
	public void destroy() throws VSEPException {
        try {
            // Failure to find or delete the ISO is ignored so that removing the VM still proceeds.
            deleteVirtualCDIso(getDatastore(), host.getDataCenter().getVmFolder());
        } catch(Exception e) {

        }
		
        try {
			Task task = virtualMachine.destroy_Task();
			VMWareUtilities.waitForTask(task);
		} catch (InvalidArgument e){
			try {
				virtualMachine.unregisterVM();
			} catch (InvalidPowerState e1) {
				throw new VSEPException(e1);
			} catch (RuntimeFault e1) {
				throw new VSEPException(e1);
			} catch (RemoteException e1) {
				throw new VSEPException(e1);
			}
        }catch(Exception e){
            throw new VSEPException(e);
		}		
	}

	@Override
	public String getIP() {
		// Address as reported in the guest info from inside the running guest, not from the
		// configuration.
		return virtualMachine.getGuest().getIpAddress();
	}
	
	@Override
	public String getID() {
		// Value of the managed object reference, which identifies the VM on the server it came
		// from.
		return virtualMachine.getMOR().getVal();
	}
  
  private Properties readVMProperties()
  {
  	Properties prop = new Properties();
  	// Resolved relative to this class's package on the classpath; an IOException is printed and
  	// whatever was loaded is returned.
  	InputStream in = this.getClass().getResourceAsStream("vm.properties");
  	try{
			prop.load(in);
			in.close();
  	}catch(IOException e){
  		e.printStackTrace();
  	}
  	
  	return prop;
  }

  /**
   * Copies the existing extraConfig into a map keyed by option key, sets the security flag, then
   * applies every vm.properties entry. Only when some value changed is a reconfigure sent,
   * carrying the existing entries plus the new ones, and the method waits for it.
   */
  void markAsSVA() throws InvalidName, VmConfigFault, DuplicateName, TaskInProgress, FileFault, InvalidState, ConcurrentAccess, InvalidDatastore, InsufficientResourcesFault, RuntimeFault, RemoteException, InterruptedException{
    VirtualMachineConfigInfo vminfo = virtualMachine.getConfig();
    OptionValue[] extraConfig=vminfo.getExtraConfig();
    if(null==extraConfig) extraConfig = new OptionValue[0];
    Map<String, OptionValue> valueMap = new HashMap<String, OptionValue>();
    for(OptionValue value:extraConfig){
      valueMap.put(value.getKey(), value);
    }

    boolean update = false;
    if(updateValue(SYMANTEC_SECURITY_OPTION,SYMANTEC_SERCURITY_OPTION_TRUE,valueMap))
    	update = true;

    Properties vmProps = readVMProperties();
    Enumeration<Object> prop= vmProps.keys();

    // Applied after the security flag, so a vm.properties entry with the same key would override
    // it.
    while (prop.hasMoreElements()){
    	Object key =prop.nextElement();
    	Object value = vmProps.get(key);
    	if(updateValue(key.toString(), value.toString(), valueMap))
    		update = true;
    }
    if(update){
    	Collection<OptionValue> optionValueCollection = valueMap.values();
    	OptionValue[] optionValueArray= new OptionValue[optionValueCollection.size()];
    	VirtualMachineConfigSpec vmConfigSpec=new VirtualMachineConfigSpec();
    	vmConfigSpec.setExtraConfig(optionValueCollection.toArray(optionValueArray));
    	Task task = virtualMachine.reconfigVM_Task(vmConfigSpec);
    	VMWareUtilities.waitForTask(task);
    }
    
  }
  @Override
	public boolean equalsVMName(String aName) {
		// Exact, case-sensitive comparison with the name returned by getName.
		if(aName.equals(getName()))
			return true;
		else
			return false;
	}
}
