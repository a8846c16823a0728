/*
 * Collects hardware facts about the device, the GPU strings from a GL10 handle and CPU and memory
 * figures read from /proc and /sys, and caches them in static fields that the public getters
 * return. Callers run initCpuMetrics and, with a GL10 handle, initGpuMetrics before reading the
 * getters; until then each numeric getter returns its default (-1, or 1 for the core count). Each
 * gather step catches and prints its own exceptions, so a failed read leaves that field at its
 * default while later steps still run. The numeric /sys and /proc reads go through a
 * "/system/bin/cat" child process, parsed either as a whole integer or by a regex scan.
 */
package com.ea.game.madden;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

public class DeviceMetrics
{
	private static final String CPU_INFO_FILE = "/proc/cpuinfo";
	private static final String MIN_FREQUENCY_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
	private static final String MAX_FREQUENCY_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	private static final String MEM_INFO_FILE = "/proc/meminfo";
	/**
	 * The trailing "kB\n" must be present, so "MemTotal:   2048000 kB" followed by a newline
	 * yields group 1 = "2048000".
	 */
	private static final String MEMTOTAL_PATTERN = "MemTotal[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";
	private static final String MEMFREE_PATTERN = "MemFree[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";
	/**
	 * Needs a decimal point: "BogoMIPS : 38.40" matches with group 1 = "38.40", while a bare "38"
	 * does not match.
	 */
	private static final String BOGOMIPS_PATTERN = "BogoMIPS[\\s]*:[\\s]*(\\d+\\.\\d+)[\\s]*\n";

	private static String featuresString;
	private static String graphicsExtensions;
	private static String graphicsRenderer;
	private static String graphicsVendor;
	private static String graphicsVersion;
	/**
	 * -1 marks a value not yet read or whose read failed.
	 */
	private static int minCpuFrequencyInKHz = -1;
	private static int maxCpuFrequencyInKHz = -1;
	private static int freeMemoryInKB = -1;
	private static int totalMemoryInKB = -1;
	/**
	 * Defaults to 1, which is kept if the core count cannot be read.
	 */
	private static int numCores = 1;
	private static float bogoMips = -1;
	private static boolean isNeonAvailable = false;

	public DeviceMetrics() {}
	
	public static boolean isNeonSupported()
	{
		return isNeonAvailable;
	}
	
	public static int getCPUFrequencyMinInKHz()
	{
		return minCpuFrequencyInKHz;
	}
	
	public static int getCPUFrequencyMaxInKHz()
	{
		return maxCpuFrequencyInKHz;
	}
	
	public static int getFreeMemoryInKB()
	{
		return freeMemoryInKB;
	}
	
	public static int getTotalMemoryInKB()
	{
		return totalMemoryInKB;
	}
	
	public static float getCPUBogoMips()
	{
		return bogoMips;
	}
	
	public static int getNumCpuCores()
	{
		return numCores;
	}
	
	public static String getGraphicsRenderer()
	{
		return graphicsRenderer;
	}
	
	public static String getGraphicsVendor()
	{
		return graphicsVendor;
	}
	
	public static String getGraphicsVersion()
	{
		return graphicsVersion;
	}
	
	public static String getExtensions()
	{
		return graphicsExtensions;
	}
	
	public static void initGpuMetrics(GL10 gl)
	{
		gatherGraphicsMetrics(gl);
	}
	
	/**
	 * glGetString needs a GL context that is current on the calling thread, as with any OpenGL
	 * call.
	 */
	private static void gatherGraphicsMetrics(GL10 gl)
	{
		graphicsRenderer = gl.glGetString(GL10.GL_RENDERER);
		graphicsVendor = gl.glGetString(GL10.GL_VENDOR);
		graphicsVersion = gl.glGetString(GL10.GL_VERSION);
		graphicsExtensions = gl.glGetString(GL10.GL_EXTENSIONS);	
	}
	
	/**
	 * Each step catches its own exceptions, so a failure in one does not stop the ones after it.
	 */
	public static void initCpuMetrics()
	{
		gatherCpuFeatures();
		gatherCpuSpeed();
		gatherCpuCores();
		gatherMemoryMetrics();	
	}
	
	private static void gatherCpuFeatures()
	{
		File cpuInfoFile = new File(CPU_INFO_FILE);
		if (cpuInfoFile.exists()) 
		{
			try 
			{
				BufferedReader bufferedReader = new BufferedReader(new FileReader(cpuInfoFile));
				
				if (bufferedReader != null)
				{
					// Stops at the first line starting with "Features", so later matching lines
					// are ignored.
					for (;;)
					{
						String line;
						line = bufferedReader.readLine();
						if (line == null) 
						{
							break;
						}

						if (line.startsWith("Features")) 
						{
							featuresString = line;
							break;
						}
					}
					bufferedReader.close();
				}
				// Tests for a plain substring, so any occurrence of "neon" in the Features line
				// sets the flag; with no Features line it stays false.
				isNeonAvailable = featuresString != null && featuresString.contains("neon");
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}

	
	/* cpu frequency in kHz */
	private static void gatherCpuSpeed()
	{
		try 
		{
			// All three reads share one try block, so if the minimum frequency fails, the maximum
			// and BogoMIPS are not attempted and stay -1.
			minCpuFrequencyInKHz = readSystemFileAsInt(MIN_FREQUENCY_FILE);
			maxCpuFrequencyInKHz = readSystemFileAsInt(MAX_FREQUENCY_FILE);
			bogoMips = gatherCPUBogoMips();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/* number of cores on the system */
	private static void gatherCpuCores()
	{
		try
		{
			// Only entries whose whole name is "cpu" plus digits count, so cpu0 through cpu3 give
			// 4 while cpufreq and cpuidle are skipped.
			File dir = new File("/sys/devices/system/cpu/");
			class CpuFilter implements FileFilter 
			{
				public boolean accept (File pathname) 
				{
					/* Check if filename is "cpu", followed by one or more digits */
					if (Pattern.matches("cpu[0-9]+", pathname.getName())) 
					{
						return true;
					}
					return false;
				}
			}
			File[] files = dir.listFiles(new CpuFilter());
			// If listFiles returns null, this line throws; the catch below then leaves numCores
			// unchanged.
			numCores = files.length;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static int readSystemFileAsInt(String systemFile)
			throws Exception 
	{
		Process process = null;
		try 
		{
			process = new ProcessBuilder("/system/bin/cat", systemFile).start();
			InputStream in = process.getInputStream();
			String content = readFully(in);
			// Output lines are joined without separators, so a file holding "1512000" followed by
			// a newline parses as 1512000; any non-integer text raises and is rethrown, wrapped,
			// below.
			return Integer.parseInt(content);

		}
		catch (Exception e) 
		{
			throw new Exception(e);
		}
		finally
		{
			// Ends the child process and closes its streams.
			if (process != null)
			{
				process.destroy();
			}
		}
	}

	// reads the whole stream, joining lines without separators
	public static final String readFully(InputStream inputStream) throws IOException 
	{

		StringBuilder sb = new StringBuilder();
		Scanner sc = new Scanner(inputStream);

		while (sc.hasNextLine()) 
		{
			// nextLine drops each line terminator, so "a\nb" becomes "ab".
			sb.append(sc.nextLine());
		}

		return sb.toString();
	}
	
	/**
	 * Reads the BogoMips number from the CPU.
	 * 
	 * @return The BogoMips; throws if it cannot be read
	 */
	private static float gatherCPUBogoMips() throws Exception 
	{
		// Only the first 1000 characters of the cpuinfo output are searched for the BogoMIPS line.
		MatchResult matchResult = matchSystemFile(CPU_INFO_FILE, BOGOMIPS_PATTERN, 1000);

		try 
		{
			if (matchResult.groupCount() > 0) 
			{
				// BOGOMIPS_PATTERN has one group, so "38.40" is returned as 38.4f.
				return Float.parseFloat(matchResult.group(1));
			}
			throw new Exception();
		} 
		catch (NumberFormatException e) 
		{
			throw new Exception(e);
		}
	}

	private static MatchResult matchSystemFile(String systemFile, String pattern, int horizon) throws Exception
	{
		Process process = null;
		try 
		{
			process = new ProcessBuilder("/system/bin/cat", systemFile).start();
			InputStream in = process.getInputStream();
			Scanner scanner = new Scanner(in);
			// findWithinHorizon searches no further than horizon characters and returns null when
			// there is no match there; match() below then gives the groups of that successful
			// find.
			if (scanner.findWithinHorizon(pattern, horizon) == null) 
			{
				throw new Exception();
			}
			return scanner.match();
		}
		catch (IOException e) 
		{
			throw new Exception(e);
		}
		finally
		{
			// Ends the child process and closes its streams.
			if (process != null)
			{
				process.destroy();
			}
		}
	}

	/* total and free memory as reported by /proc/meminfo */ 
	private static void gatherMemoryMetrics() 
	{
		try 
		{
			MatchResult matchResult = matchSystemFile(MEM_INFO_FILE, MEMTOTAL_PATTERN, 1000);
			if (matchResult.groupCount() > 0)
			{
				totalMemoryInKB = Integer.parseInt(matchResult.group(1));
			}
			
			// Runs a second cat process, because the first one's scanner and process are closed
			// once matchSystemFile returns; if the MemTotal lookup throws, this lookup is skipped.
			matchResult = matchSystemFile(MEM_INFO_FILE, MEMFREE_PATTERN, 1000);
			if (matchResult.groupCount() > 0)
			{
				freeMemoryInKB = Integer.parseInt(matchResult.group(1));
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
