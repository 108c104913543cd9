/*
 * Carries a reply code and two server lists, tries and vip, where each entry holds a host, area,
 * location, several numbers and tcp and udp integer lists. Every level has a toString, so printing
 * the response prints each server through List.toString.
 */
package co.dalnomex.libopenvpn.business.net.response;

import java.util.List;

public class ServersInfoResponse {
    public int code;
    public RawServers data;

    @Override
    public String toString() {
        return "code: " + code + " RawServers: " + data;
    }

    public class RawServers {
        public List<SimpleServer> tries;
        public List<SimpleServer> vip;

        @Override
        public String toString() {
            return "tries: " + tries + " vip: " + vip;
        }

        public class SimpleServer {
            public String host;
            public String area;
            public String location;
            public int load;
            public int online;
            public int mss;
            public int priority;
            /**
             * Each list prints in List form, for example [1, 2], and prints null when it is
             * absent.
             */
            public List<Integer> tcp;
            public List<Integer> udp;
            public String type;

            @Override
            public String toString() {
                return "host: " + host + " area: " + area + " location: " + location + " load: " + load + " online: " + online + " mss: " + mss + " priority: " + priority + " tcp: " + tcp + " udp: " + udp + " type: " + type;
            }
        }
    }
}
