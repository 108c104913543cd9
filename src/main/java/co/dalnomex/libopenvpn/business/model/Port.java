/*
 * Describes one host, protocol and port and ranks it. setDelay turns a success rate and an average
 * speed into an estimated delay. calculateScore combines that delay, a priority and a per-network
 * score. compareTo sorts by score, lowest first, with unmeasured ports last, so calculateScore
 * must run after setDelay and before sorting.
 */
package co.dalnomex.libopenvpn.business.model;

import java.io.Serializable;

public class Port implements Serializable, Comparable<Port> {
	private static final String OBSCURE_KEY = "OBSCURE_KEY_PLACEHOLDER";
	private static final long serialVersionUID = -1209849732126985497L;
	public String host;
	public String proto; // UDP/TCP
	public int port; // Port number
	public String obscureKey = "OBSCURE_KEY_PLACEHOLDER";
	public boolean isConnect;
	public int success;
	public long avgSpeed;

	public long delay = -1;

	// 计算ping time
	public void setDelay(int success, long avgSpeed) {
		this.success = success;
		this.avgSpeed = avgSpeed;
		if (success > 0 && avgSpeed > 0) {
			// With success as a percentage, x is 1 plus the failure share, plus 0.1 for TCP, and
			// delay = avgSpeed·x². For example, success 80 and avgSpeed 200 give 288 over UDP and
			// 338 over TCP.
			double x = (double) (100 - success) / 100 + 1;
			// tcp overhead
			if ("tcp".equalsIgnoreCase(proto)) {
				x += 0.1;
			}
			delay = (long) (avgSpeed * x * x);

		} else {
			delay = -1;
		}
	}

	public int priority = 90;

	public int score = 0;

	public int scoreDefault = 6;
	public int score2G = 6;
	public int score3G = 6;
	public int score4G = 6;
	public int scoreWIFI = 6;

	public void calculateScore(String netType) {
		int diff_score =0;
		switch (netType) {
			case "wifi_net":
				diff_score = scoreWIFI;
				break;
			case "no_net":
				diff_score = scoreWIFI;
				break;
			case "2G":
				diff_score = score2G;
				break;
			case "3G":
				diff_score = score3G;
				break;
			case "4G":
				diff_score = score4G;
				break;
			case "unknown_mobile_net":
				diff_score = scoreDefault;
				break;
			default:
				break;
		}

		// Delay is capped at 2000 and divided by 10, and a higher network score lowers the total;
		// an unrecognised type adds the full 100. For example, delay 288, priority 90 and wifi 6
		// give 28+90+94 = 212, and a delay of -1 contributes 0.
		score = (int) (Math.min(2000, delay) / 10 + priority + (100 - diff_score));
	}

	public Port(String host, String proto, int port) {
		this.host = host;
		this.proto = proto;
		this.port = port;
	}

	@Override
	public int compareTo(Port another) {
		if (delay < 0) {
			return another.delay < 0 ? 0 : 1;
		}

		if (another.delay < 0) {
			return -1;
		}

		if (score == another.score) {
			return 0;
		}
		return score > another.score ? 1 : -1;
	}

	@Override
	public String toString() {
		return "Port [host=" + host + ", proto=" + proto + ", port=" + port
				+ ", key=" + obscureKey + ", isConnect=" + isConnect
				+ ", success=" + success + ", avgSpeed=" + avgSpeed
				+ ", delay=" + delay + "]";
	}
}
