#!/bin/sh
# Stand-in for the openvpn executable: runs openvpn/OpenVpn.java (this directory) with java in
# source-file mode, passing the arguments OpenVPNService gives (--config FILE).
exec java "$(dirname "$0")/openvpn/OpenVpn.java" "$@"
