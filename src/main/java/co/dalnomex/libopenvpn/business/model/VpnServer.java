/*
 * Describes one VPN server: its location (flag, country, area), measured delay, load, VIP flag,
 * priority and port list. Delay drives both the signal level from getSignal and the score behind
 * compareTo, where a lower score sorts first. A delay of zero or below counts as unusable; the
 * default is -1.
 */
package co.dalnomex.libopenvpn.business.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import co.dalnomex.util.CountryUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VpnServer implements Serializable, Comparable<VpnServer> {
    private static final long serialVersionUID = -5022069150630789289L;

    /**
     * Delay bounds for signal levels 2, 3 and 4; twice SIGNAL_2 also caps the delay part of the
     * score.
     */
    private static final int SIGNAL_2 = 1000;
    private static final int SIGNAL_3 = 500;
    private static final int SIGNAL_4 = 300;

    public String host = "";
    public String area;
    public String country = "";

    public int load = 0;
    public String flag = "us";

    // Server status and ping results
    public int delay = -1;
    public int online = 0;

    public boolean isVipServer;
    public int priority = 0;
    public String type = "unknown";

    public int mss;

    private List<Port> totalPorts = new ArrayList<>();

    private VpnServer() {
    }

    public VpnServer(String flag) {
        this();
        setCountry(flag);
    }

    /**
     * False for null. Otherwise it needs the same VIP flag, the same flag, and equal areas, with
     * null and empty areas treated as equal.
     */
    public boolean isSameArea(VpnServer server){
        return server!=null && server.isVipServer == isVipServer && TextUtils.equals(flag, server.flag) &&
                ((TextUtils.isEmpty(area) && TextUtils.isEmpty(server.area)) || TextUtils.equals(area, server.area));
    }

    @Override
    public String toString() {
        return "(" + host + "(" + flag + "), vip:" + isVipServer + ", delay:" + delay + ", score:" +
                getScore() + ", priority: " + priority + ", type: " + type + ")";
    }

    public List<Port> getTotalPorts() {
        return totalPorts;
    }

    public void addPorts(List<Port> totalPorts) {
        this.totalPorts.addAll(totalPorts);
    }

    public void addPort(Port port) {
        totalPorts.add(port);
    }

    /**
     * Stores a sorted copy, so later changes to the caller's list leave this server unaffected.
     * Null or empty input gives a fresh empty list.
     */
    public void setPorts(List<Port> ports) {
        if (ports == null || ports.isEmpty()) {
            totalPorts = new ArrayList<>();
        } else {
            this.totalPorts = new ArrayList<>(ports);
            Collections.sort(totalPorts);
        }
    }

    /**
     * Removes, in place, ports whose delay is zero or below.
     */
    public void removeInvalidPorts() {
        if (totalPorts == null || totalPorts.size() == 0) return;
        for (Iterator<Port> itr = totalPorts.iterator(); itr.hasNext(); ) {
            Port port = itr.next();
            if (port.delay <= 0) {
                itr.remove();
            }
        }
    }

    public void setCountry(String flag) {
        this.flag = flag;
        this.country = CountryUtils.countryName(flag);
    }

    /**
     * Score is min(delay, 2000) / 10 + priority. For example, delay 350 with priority 5 gives 40,
     * and delay 5000 with priority 0 gives 200. Unusable servers return Integer.MAX_VALUE, so they
     * sort last.
     */
    private int getScore() {
        if (delay <= 0) {
            return Integer.MAX_VALUE;
        }

        int score = (Math.min(SIGNAL_2 * 2, delay)) / 10;
        score += priority;
        return score;
    }

    /**
     * Delay 400 gives 3, 800 gives 2 and 1200 gives 1. A delay of 0 passes the first check and
     * yields 4.
     */
    public int getSignal() {
        if (delay < 0) {
            return 0;
        }

        if (delay <= SIGNAL_4) {
            return 4;
        }

        if (delay <= SIGNAL_3) {
            return 3;
        }

        if (delay <= SIGNAL_2) {
            return 2;
        }

        return 1;
    }

    // Users with VIP access get VIP servers first, others get free servers first; then lower score first
    @Override
    public int compareTo(@NonNull VpnServer o) {
        // Ranking reads the global VpnData.user, so a list sorted before the user changes may no
        // longer match this order.
        int scoreThis = getScore();
        int scoreThat = o.getScore();

        if (VpnData.user != null && (VpnData.isVipUser() || VpnData.user.timeLeft > 0)) {
            if (isVipServer == o.isVipServer) {
                if (scoreThis > scoreThat) {
                    return 1;
                } else if (scoreThis == scoreThat) {
                    return 0;
                } else {
                    return -1;
                }
            }

            if (isVipServer) {
                return -1;
            } else {
                return 1;
            }
        }

        if (isVipServer == o.isVipServer) {
            if (scoreThis > scoreThat) {
                return 1;
            } else if (scoreThis == scoreThat) {
                return 0;
            } else {
                return -1;
            }
        }

        if (isVipServer) {
            return 1;
        } else {
            return -1;
        }
    }
}
