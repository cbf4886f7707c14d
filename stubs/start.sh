#!/usr/bin/env bash
# Starts the stand-ins, not the real servers, and leaves them running:
#  - vcsim/: vCenter stand-in (govmomi's vCenter simulator) on https://127.0.0.1:443/sdk
#  - vsm/:   vShield Manager stand-in on https://127.0.0.2:443, user admin, password default
#            (VSM_USER and VSM_PASSWORD set others)
# Installs Debian's Go and govmomi when they are missing; a second start replaces the first.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v go >/dev/null || [ ! -d /usr/share/gocode/src/github.com/vmware/govmomi/simulator ]; then
	apt-get update -qq
	apt-get install -y -qq golang-go golang-github-vmware-govmomi-dev >/dev/null
fi
mkdir -p bin
for standin in vcsim vsm; do
	(cd "$standin" && GOPATH=/usr/share/gocode GO111MODULE=off go build -o "../bin/$standin" .)
	pkill -x "$standin" || true
done
while pgrep -x 'vcsim|vsm' >/dev/null; do sleep 0.1; done
nohup bin/vcsim -listen 127.0.0.1:443 >bin/vcsim.log 2>&1 &
nohup bin/vsm -listen 127.0.0.2:443 -user "${VSM_USER:-admin}" -password "${VSM_PASSWORD:-default}" >bin/vsm.log 2>&1 &
for address in 127.0.0.1 127.0.0.2; do
	for _ in $(seq 100); do
		(exec 3<>"/dev/tcp/$address/443") 2>/dev/null && continue 2
		sleep 0.2
	done
	echo "stand-in on $address:443 did not start; see stubs/bin/*.log" >&2
	exit 1
done
echo "stand-ins running: vCenter https://127.0.0.1/sdk, vShield Manager https://127.0.0.2"
