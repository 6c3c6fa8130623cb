/*
 * Rewrites the a=fmtp attribute line for one payload type in an SDP text, merging in parameters
 * without dropping the ones already there. buildFmtpParams turns the audio config into an ordered
 * key-to-string map, and modifyFmtp takes such a map. joinFmtpParams renders a map as a standalone
 * parameter string.
 */
package app.voip.util;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.zalsabex.sdk.helper.Logger;

/**
 * Modify and merge a=fmtp parameters inside an SDP string (hand-written,
 * no regex).
 */
public abstract class SdpFmtpEditor {
	/**
	 * Build the desired fmtp param map for the audio codec from VodkaNetConfigs.
	 * If cfg is null -> empty map.
	 */
	public static Map buildFmtpParams(VodkaNetConfigs cfg) {
		// Insertion order matters, because modifyFmtp appends keys missing from the line in this
		// map's iteration order.
		Map fmtp = new LinkedHashMap();
		if (cfg == null)
			return fmtp;
		fmtp.put("ptime", String.valueOf(cfg.getAudioPtime()));
		fmtp.put("maxplaybackrate", String.valueOf(cfg.getAudioOpusMaxPlaybackRate()));
		fmtp.put("maxaveragebitrate", String.valueOf(cfg.getAudioOpusMaxAverageBitRate()));
		fmtp.put("complexity", String.valueOf(cfg.getAudioOpusComplexity()));
		fmtp.put("useinbandfec", String.valueOf(cfg.getAudioOpusUseInbandFec()));
		fmtp.put("usedtx", String.valueOf(cfg.getAudioOpusUseDtx()));
		fmtp.put("sprop-stereo", String.valueOf(cfg.getAudioOpusSpropStereo()));
		fmtp.put("stereo", String.valueOf(cfg.getAudioOpusStereo()));
		return fmtp;
	}

	/**
	 * Join key=value pairs with ';' separator.
	 */
	public static String joinFmtpParams(Map params) {
		if (params == null || params.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();
		// The separator goes before every entry but the first, so {ptime=20, stereo=1} becomes
		// "ptime=20;stereo=1".
		for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
			if (sb.length() > 0)
				sb.append(';');
			sb.append(entry.getKey());
			sb.append('=');
			sb.append(entry.getValue());
		}
		return sb.toString();
	}

	/**
	 * Modify a=fmtp line for the specified payload type inside an SDP string.
	 * Only adds/overrides the provided keyValues pairs, preserving any
	 * other parameters present in the fmtp line.
	 */
	public static String modifyFmtp(String sdp, int audioPayloadType, Map keyValues) {
		if (sdp == null || sdp.isEmpty()) {
			Logger.warn("modifyFMTP: sdp is null or empty");
			return sdp;
		}
		if (keyValues == null || keyValues.isEmpty()) {
			Logger.debug("modifyFMTP: keyValues is null or empty");
			return sdp;
		}

		StringBuilder sb = new StringBuilder();
		// The trailing space keeps payload 11 from matching a line for payload 111.
		String fmtpPrefix = String.format("a=fmtp:%s ", audioPayloadType);

		// Trimming each line drops any carriage return and indentation, and every line is
		// re-emitted with "\n", so the result always ends with a newline.
		String[] lines = sdp.split("\n");
		for (String line : lines) {
			String trimmed = line.trim();
			if (trimmed.startsWith(fmtpPrefix)) {
				String existingParams = trimmed.length() > fmtpPrefix.length()
					? trimmed.substring(fmtpPrefix.length()).trim() : "";

				List merged = new LinkedList();
				Map seen = new HashMap();

				if (!existingParams.isEmpty()) {
					String[] parts = existingParams.split(";");
					for (String part : parts) {
						String p = part.trim();
						// The first key whose "key=" prefix fits replaces this parameter's value,
						// and seen stops that key from being appended again below.
						for (Map.Entry entry : (Set<Map.Entry>) keyValues.entrySet()) {
							String key = (String) entry.getKey();
							if (p.startsWith(key + "=")) {
								p = key + "=" + (String) entry.getValue();
								seen.put(key, Boolean.TRUE);
								break;
							}
						}
						merged.add(p);
					}
				}

				// Example: "minptime=10;useinbandfec=1" merged with {useinbandfec=0, stereo=1}
				// gives "minptime=10;useinbandfec=0;stereo=1".
				for (Map.Entry entry : (Set<Map.Entry>) keyValues.entrySet()) {
					String key = (String) entry.getKey();
					String value = (String) entry.getValue();
					if (seen.containsKey(key))
						continue;
					merged.add(key + "=" + value);
				}

				trimmed = fmtpPrefix + String.join(";", merged);
			}
			sb.append(trimmed).append("\n");
		}
		return sb.toString();
	}
}
