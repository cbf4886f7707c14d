// Stand-in for vCenter, not vCenter: govmomi's vCenter simulator (vcsim) with its default
// inventory, adjusted only so that vijava 5.1 and the installer can talk to it.
package main

import (
	"bytes"
	"crypto/tls"
	"flag"
	"io"
	"log"
	"net/http"
	"net/http/httptest"
	"net/url"
	"regexp"
	"strings"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/types"
)

// Elements that vijava 5.1 does not know and fails on.
var unknown = strings.Fields(`datastoreNamespaceManager overheadMemoryManager certificateManager ioFilterManager
	vStorageObjectManager hostSpecManager cryptoManager healthUpdateManager failoverClusterConfigurator
	failoverClusterManager deploymentInfo protocolEndpoint localDisk emulatedDIXDIFEnabled scsiDiskType
	netStackInstanceKey netStackInstance lockdownMode smartCardAuthenticationEnabled vsanHostConfig
	graphicsConfig ioFilterInfo vsanRuntimeInfo networkRuntimeInfo hostMaxVirtualDiskCapacity
	graphicsMemorySizeInKB filterEnable vFlashManager vsanSystem messageBusProxy userDirectory
	accountManager hostAccessManager graphicsManager vsanInternalSystem`)

var (
	moRefOrder = regexp.MustCompile(`xsi:type="ManagedObjectReference" type="(\w+)"`)
	dropped    = unknownElements()
)

// unknownElements matches each element of the unknown list, whole; one pattern a name, since a
// dropped element may hold another.
func unknownElements() []*regexp.Regexp {
	var patterns []*regexp.Regexp
	for _, name := range unknown {
		patterns = append(patterns, regexp.MustCompile(`(?s)<`+name+`(/>|[ >].*?</`+name+`>)`))
	}
	return patterns
}

const checkSpecResponse = `<?xml version="1.0" encoding="UTF-8"?>
<soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"><soapenv:Body>` +
	`<CheckCustomizationSpecResponse xmlns="urn:vim25"></CheckCustomizationSpecResponse></soapenv:Body></soapenv:Envelope>`

// sdk answers CheckCustomizationSpec, which vcsim lacks, and rewrites vcsim's answers as vijava reads them.
func sdk(next http.Handler, w http.ResponseWriter, r *http.Request) {
	body := new(bytes.Buffer)
	body.ReadFrom(r.Body)
	if strings.Contains(body.String(), "<CheckCustomizationSpec") {
		w.Header().Set("Content-Type", "text/xml; charset=utf-8")
		w.Write([]byte(checkSpecResponse))
		return
	}
	r.Body = io.NopCloser(body)
	rec := httptest.NewRecorder()
	next.ServeHTTP(rec, r)
	out := rec.Body.String()
	out = strings.ReplaceAll(out, ` xmlns:XMLSchema-instance="http://www.w3.org/2001/XMLSchema-instance"`, "")
	out = strings.ReplaceAll(out, "XMLSchema-instance:type=", "xsi:type=")
	out = moRefOrder.ReplaceAllString(out, `type="$1" xsi:type="ManagedObjectReference"`)
	for _, pattern := range dropped {
		out = pattern.ReplaceAllString(out, "")
	}
	for k, v := range rec.Header() {
		if k != "Content-Length" {
			w.Header()[k] = v
		}
	}
	w.WriteHeader(rec.Code)
	w.Write([]byte(out))
}

// addPortGroup puts the vShield Endpoint port group network into the datacenter and on every host.
func addPortGroup(name string) {
	for _, e := range simulator.Map.All("Datacenter") {
		dc := e.(*simulator.Datacenter)
		folder := simulator.Map.Get(dc.NetworkFolder).(*simulator.Folder)
		network := &mo.Network{}
		network.Name = name
		network.Entity().Name = name
		simulator.Map.PutEntity(folder, simulator.Map.NewEntity(network))
		folder.ChildEntity = append(folder.ChildEntity, network.Self)
		for _, h := range simulator.Map.All("HostSystem") {
			host := h.(*simulator.HostSystem)
			host.Network = append(host.Network, network.Self)
			network.Host = append(network.Host, host.Self)
		}
		network.Summary = &types.NetworkSummary{Network: &network.Self, Name: name, Accessible: true}
	}
}

// fillNetworkConfig gives each host's network system the host's loopback vnics.
func fillNetworkConfig() {
	for _, h := range simulator.Map.All("HostSystem") {
		host := h.(*simulator.HostSystem)
		config := &types.HostNetworkConfig{}
		for i := range host.Config.Network.Vnic {
			nic := host.Config.Network.Vnic[i]
			if nic.Spec.Ip != nil && nic.Spec.Ip.IpAddress == "127.0.0.1" {
				config.Vnic = append(config.Vnic, types.HostVirtualNicConfig{Device: nic.Device, Portgroup: nic.Portgroup, Spec: &nic.Spec})
			}
		}
		ns := simulator.Map.Get(*host.ConfigManager.NetworkSystem).(*simulator.HostNetworkSystem)
		ns.NetworkConfig = config
	}
}

func main() {
	listen := flag.String("listen", "127.0.0.1:443", "address to serve https on")
	portGroup := flag.String("portgroup", "vmservice-vshield-pg", "port group network put on each host")
	flag.Parse()

	model := simulator.VPX()
	defer model.Remove()
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	addPortGroup(*portGroup)
	fillNetworkConfig()

	model.Service.TLS = new(tls.Config)
	model.Service.Listen = &url.URL{Host: *listen}
	s := model.Service.NewServer()
	next := s.Config.Handler
	s.Config.Handler = http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		if strings.HasPrefix(r.URL.Path, "/sdk") {
			sdk(next, w, r)
			return
		}
		next.ServeHTTP(w, r)
	})
	log.Printf("vCenter stand-in at %s", s.URL)
	select {}
}
