package app.voip.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.Locale;
import java.util.regex.Pattern;

import com.zalsabex.sdk.helper.Logger;

public abstract class DeviceInfo {
	/**
	 * Device description.
	 *
	 * @return manufacturer, model, and board joined with '-'
	 */
	public static String getDeviceDescription() {
		return String.format(Locale.getDefault(), "%s-%s-%s", Build.MANUFACTURER, Build.MODEL, Build.BOARD);
	}

	/**
	 * CPU core count.
	 *
	 * @return the number of CPU cores
	 */
	public static int getCpuCoreCount() {
		// listFiles returns null when the directory is missing or unreadable. In that case, and on
		// any exception, the runtime processor count is used.
		try {
			// List the CPU device files
			File[] files = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
				// Requiring digits excludes entries such as cpufreq and cpuidle.
				@Override
				public boolean accept(File pathname) {
					// Check if filename is "cpu" followed by one or more digits
					return Pattern.matches("cpu[0-9]+", pathname.getName());
				}
			});
			// Return the number of CPU device files, or the available processors if the directory can't be listed
			return (files != null) ? files.length : Runtime.getRuntime().availableProcessors();
		} catch (Exception e) {
			return Runtime.getRuntime().availableProcessors();
		}
	}

	/**
	 * Primary ABI.
	 *
	 * @return get the primary ABI
	 */
	public static String getPrimaryAbi() {
		// SUPPORTED_ABIS is ordered by preference, so index 0 is the primary ABI.
		return Build.SUPPORTED_ABIS[0];
	}

	/**
	 * Manufacturer.
	 *
	 * @return get the manufacturer
	 */
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * Model.
	 *
	 * @return get the device model
	 */
	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * OS name.
	 *
	 * @return get the operating system name
	 */
	public static String getOsName() {
		return "Android";
	}

	/**
	 * OS version.
	 *
	 * @return get the operating system version
	 */
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * SoC model.
	 *
	 * @return get the soc model of the device
	 */
	public static String getSocModel() {

		// Android 12 or higher
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			return Build.SOC_MODEL;

		// Get model_name for CPU device
		String model_name = "Unavailable";
		// Build.SOC_MODEL exists only from Android 12 (API 31). Older releases use the first
		// Hardware or model name line of /proc/cpuinfo, keeping "Unavailable" if none is found or
		// reading fails.
		try {
			BufferedReader brReader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			while(true){
				String output = brReader.readLine();
				if(output == null)
					break;
				if (output.startsWith("Hardware") || output.startsWith("model name")) {
					String[] array = output.split(":");
					if (array.length > 1) {
						// Only the text between the first and second colon is kept.
						model_name = output.split(":")[1].trim();
						break;
					}
				}
			}
			brReader.close();
		} catch (Exception e) {
			Logger.error(e, "Error reading CPU model from /proc/cpuinfo");
		}
		return model_name;
	}
}
