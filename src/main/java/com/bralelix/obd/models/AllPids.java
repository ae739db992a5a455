/*
 * Builds, once when the class is first used, a fixed lookup table from short string codes to a
 * display name read from string resources plus an optional unit, and answers name and unit queries
 * against it. getNameOfPid and getUnitOfPid are the only readers and the static block is the only
 * writer, so the table never changes after class initialization. Unknown codes do not throw: names
 * fall back to a not-found resource string that embeds the code, and units fall back to an empty
 * string.
 */
package com.bralelix.obd.models;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;

import java.util.HashMap;

public class AllPids {
    /**
     * Keyed by the exact code string; the HashMap is only filled during class initialization,
     * which the JVM completes before any thread can call the static methods, so reads need no
     * locking.
     */
    private final static HashMap<String, PidInfo> myMap;
    static{
        myMap = new HashMap<String, PidInfo>();
        // Each entry pairs a resource name string with a unit string or null; a null unit means
        // getUnitOfPid returns an empty string for that code.
        myMap.put("2101", new PidInfo(GlobalData.appContext.getString(R.string.pid_2101), null));
        myMap.put("2102", new PidInfo(GlobalData.appContext.getString(R.string.pid_2102), null));
        myMap.put("2103", new PidInfo(GlobalData.appContext.getString(R.string.pid_2103), null));
        // Percent entries store "%" as the full unit text, so getUnitOfPid("2104") returns "%".
        myMap.put("2104", new PidInfo(GlobalData.appContext.getString(R.string.pid_2104), "%"));
        // Units containing the º character depend on the source file being compiled with the
        // encoding it was saved in; otherwise the stored unit text differs.
        myMap.put("2105", new PidInfo(GlobalData.appContext.getString(R.string.pid_2105), "ºC"));
        myMap.put("2106", new PidInfo(GlobalData.appContext.getString(R.string.pid_2106), "%"));
        myMap.put("2107", new PidInfo(GlobalData.appContext.getString(R.string.pid_2107), "%"));
        myMap.put("2108", new PidInfo(GlobalData.appContext.getString(R.string.pid_2108), "%"));
        myMap.put("2109", new PidInfo(GlobalData.appContext.getString(R.string.pid_2109), "%"));
        // Keys use lowercase letters a–f; HashMap lookup is case-sensitive, so "210A" is not found
        // and getNameOfPid falls back to the not-found text.
        myMap.put("210a", new PidInfo(GlobalData.appContext.getString(R.string.pid_210a), "kPa"));
        myMap.put("210b", new PidInfo(GlobalData.appContext.getString(R.string.pid_210b), "kPa"));
        myMap.put("210c", new PidInfo(GlobalData.appContext.getString(R.string.pid_210c), "rpm"));
        myMap.put("210d", new PidInfo(GlobalData.appContext.getString(R.string.pid_210d), "km/h"));
        myMap.put("210e", new PidInfo(GlobalData.appContext.getString(R.string.pid_210e), null));
        myMap.put("210f", new PidInfo(GlobalData.appContext.getString(R.string.pid_210f), "ºC"));
        // Unit text is stored verbatim with no conversion, so callers receive exactly "g/s".
        myMap.put("2110", new PidInfo(GlobalData.appContext.getString(R.string.pid_2110), "g/s"));
        myMap.put("2111", new PidInfo(GlobalData.appContext.getString(R.string.pid_2111), "%"));
        myMap.put("2112", new PidInfo(GlobalData.appContext.getString(R.string.pid_2112), null));
        myMap.put("2113", new PidInfo(GlobalData.appContext.getString(R.string.pid_2113), null));
        myMap.put("2114", new PidInfo(GlobalData.appContext.getString(R.string.pid_2114), "%"));
        myMap.put("2115", new PidInfo(GlobalData.appContext.getString(R.string.pid_2115), "%"));
        myMap.put("2116", new PidInfo(GlobalData.appContext.getString(R.string.pid_2116), "%"));
        myMap.put("2117", new PidInfo(GlobalData.appContext.getString(R.string.pid_2117), "%"));
        myMap.put("2118", new PidInfo(GlobalData.appContext.getString(R.string.pid_2118), "%"));
        myMap.put("2119", new PidInfo(GlobalData.appContext.getString(R.string.pid_2119), "%"));
        myMap.put("211a", new PidInfo(GlobalData.appContext.getString(R.string.pid_211a), "%"));
        myMap.put("211b", new PidInfo(GlobalData.appContext.getString(R.string.pid_211b), "%"));
        myMap.put("211c", new PidInfo(GlobalData.appContext.getString(R.string.pid_211c), null));
        myMap.put("211d", new PidInfo(GlobalData.appContext.getString(R.string.pid_211d), null));
        myMap.put("211e", new PidInfo(GlobalData.appContext.getString(R.string.pid_211e), null));
        // A single-letter unit; getUnitOfPid("211f") returns "s".
        myMap.put("211f", new PidInfo(GlobalData.appContext.getString(R.string.pid_211f), "s"));
        myMap.put("2120", new PidInfo(GlobalData.appContext.getString(R.string.pid_2120), null));
        myMap.put("2121", new PidInfo(GlobalData.appContext.getString(R.string.pid_2121), "km"));
        myMap.put("2122", new PidInfo(GlobalData.appContext.getString(R.string.pid_2122), "kPa"));
        myMap.put("2123", new PidInfo(GlobalData.appContext.getString(R.string.pid_2123), "kPa"));
        // This run of eight codes, 2124 through 212b, all map to the unit "V".
        myMap.put("2124", new PidInfo(GlobalData.appContext.getString(R.string.pid_2124), "V"));
        myMap.put("2125", new PidInfo(GlobalData.appContext.getString(R.string.pid_2125), "V"));
        myMap.put("2126", new PidInfo(GlobalData.appContext.getString(R.string.pid_2126), "V"));
        myMap.put("2127", new PidInfo(GlobalData.appContext.getString(R.string.pid_2127), "V"));
        myMap.put("2128", new PidInfo(GlobalData.appContext.getString(R.string.pid_2128), "V"));
        myMap.put("2129", new PidInfo(GlobalData.appContext.getString(R.string.pid_2129), "V"));
        myMap.put("212a", new PidInfo(GlobalData.appContext.getString(R.string.pid_212a), "V"));
        myMap.put("212b", new PidInfo(GlobalData.appContext.getString(R.string.pid_212b), "V"));
        // Four consecutive percent entries; the unit alone does not tell these codes apart, only
        // the resource name does.
        myMap.put("212c", new PidInfo(GlobalData.appContext.getString(R.string.pid_212c), "%"));
        myMap.put("212d", new PidInfo(GlobalData.appContext.getString(R.string.pid_212d), "%"));
        myMap.put("212e", new PidInfo(GlobalData.appContext.getString(R.string.pid_212e), "%"));
        myMap.put("212f", new PidInfo(GlobalData.appContext.getString(R.string.pid_212f), "%"));
        myMap.put("2130", new PidInfo(GlobalData.appContext.getString(R.string.pid_2130), null));
        myMap.put("2131", new PidInfo(GlobalData.appContext.getString(R.string.pid_2131), "km"));
        // "Pa" and "kPa" are different strings, so a caller cannot assume every pressure value
        // shares one unit.
        myMap.put("2132", new PidInfo(GlobalData.appContext.getString(R.string.pid_2132), "Pa"));
        myMap.put("2133", new PidInfo(GlobalData.appContext.getString(R.string.pid_2133), "kPa"));
        // Codes 2134 through 213b all carry "mA" as their unit.
        myMap.put("2134", new PidInfo(GlobalData.appContext.getString(R.string.pid_2134), "mA"));
        myMap.put("2135", new PidInfo(GlobalData.appContext.getString(R.string.pid_2135), "mA"));
        myMap.put("2136", new PidInfo(GlobalData.appContext.getString(R.string.pid_2136), "mA"));
        myMap.put("2137", new PidInfo(GlobalData.appContext.getString(R.string.pid_2137), "mA"));
        myMap.put("2138", new PidInfo(GlobalData.appContext.getString(R.string.pid_2138), "mA"));
        myMap.put("2139", new PidInfo(GlobalData.appContext.getString(R.string.pid_2139), "mA"));
        myMap.put("213a", new PidInfo(GlobalData.appContext.getString(R.string.pid_213a), "mA"));
        myMap.put("213b", new PidInfo(GlobalData.appContext.getString(R.string.pid_213b), "mA"));
        // Codes 213c through 213f share the unit "ºC".
        myMap.put("213c", new PidInfo(GlobalData.appContext.getString(R.string.pid_213c), "ºC"));
        myMap.put("213d", new PidInfo(GlobalData.appContext.getString(R.string.pid_213d), "ºC"));
        myMap.put("213e", new PidInfo(GlobalData.appContext.getString(R.string.pid_213e), "ºC"));
        myMap.put("213f", new PidInfo(GlobalData.appContext.getString(R.string.pid_213f), "ºC"));
        myMap.put("2140", new PidInfo(GlobalData.appContext.getString(R.string.pid_2140), null));
        myMap.put("2141", new PidInfo(GlobalData.appContext.getString(R.string.pid_2141), null));
        myMap.put("2142", new PidInfo(GlobalData.appContext.getString(R.string.pid_2142), "V"));
        myMap.put("2143", new PidInfo(GlobalData.appContext.getString(R.string.pid_2143), "%"));
        myMap.put("2144", new PidInfo(GlobalData.appContext.getString(R.string.pid_2144), null));
        myMap.put("2145", new PidInfo(GlobalData.appContext.getString(R.string.pid_2145), "%"));
        myMap.put("2146", new PidInfo(GlobalData.appContext.getString(R.string.pid_2146), "ºC"));
        myMap.put("2147", new PidInfo(GlobalData.appContext.getString(R.string.pid_2147), "%"));
        myMap.put("2148", new PidInfo(GlobalData.appContext.getString(R.string.pid_2148), "%"));
        myMap.put("2149", new PidInfo(GlobalData.appContext.getString(R.string.pid_2149), "%"));
        myMap.put("214a", new PidInfo(GlobalData.appContext.getString(R.string.pid_214a), "%"));
        myMap.put("214b", new PidInfo(GlobalData.appContext.getString(R.string.pid_214b), "%"));
        myMap.put("214c", new PidInfo(GlobalData.appContext.getString(R.string.pid_214c), "%"));
        // Minute-based entries; getUnitOfPid("214d") returns "min".
        myMap.put("214d", new PidInfo(GlobalData.appContext.getString(R.string.pid_214d), "min"));
        myMap.put("214e", new PidInfo(GlobalData.appContext.getString(R.string.pid_214e), "min"));
        myMap.put("214f", new PidInfo(GlobalData.appContext.getString(R.string.pid_214f), null));
        myMap.put("2150", new PidInfo(GlobalData.appContext.getString(R.string.pid_2150), "g/s"));
        myMap.put("2151", new PidInfo(GlobalData.appContext.getString(R.string.pid_2151), null));
        myMap.put("2152", new PidInfo(GlobalData.appContext.getString(R.string.pid_2152), "%"));
        myMap.put("2153", new PidInfo(GlobalData.appContext.getString(R.string.pid_2153), "kPa"));
        myMap.put("2154", new PidInfo(GlobalData.appContext.getString(R.string.pid_2154), "%"));
        myMap.put("2155", new PidInfo(GlobalData.appContext.getString(R.string.pid_2155), "%"));
        myMap.put("2156", new PidInfo(GlobalData.appContext.getString(R.string.pid_2156), "%"));
        myMap.put("2157", new PidInfo(GlobalData.appContext.getString(R.string.pid_2157), "%"));
        myMap.put("2158", new PidInfo(GlobalData.appContext.getString(R.string.pid_2158), "%"));
        myMap.put("2159", new PidInfo(GlobalData.appContext.getString(R.string.pid_2159), "kPa"));
        myMap.put("215a", new PidInfo(GlobalData.appContext.getString(R.string.pid_215a), "%"));
        myMap.put("215b", new PidInfo(GlobalData.appContext.getString(R.string.pid_215b), "%"));
        myMap.put("215c", new PidInfo(GlobalData.appContext.getString(R.string.pid_215c), "ºC"));
        myMap.put("215d", new PidInfo(GlobalData.appContext.getString(R.string.pid_215d), "ºC"));
        // "L/h" is returned exactly as written here, slash included.
        myMap.put("215e", new PidInfo(GlobalData.appContext.getString(R.string.pid_215e), "L/h"));
        myMap.put("215f", new PidInfo(GlobalData.appContext.getString(R.string.pid_215f), null));
        myMap.put("2160", new PidInfo(GlobalData.appContext.getString(R.string.pid_2160), null));
        myMap.put("2161", new PidInfo(GlobalData.appContext.getString(R.string.pid_2161), "%"));
        myMap.put("2162", new PidInfo(GlobalData.appContext.getString(R.string.pid_2162), "%"));
        // "Nm" is the only unit of its kind in the table.
        myMap.put("2163", new PidInfo(GlobalData.appContext.getString(R.string.pid_2163), "Nm"));
        myMap.put("2164", new PidInfo(GlobalData.appContext.getString(R.string.pid_2164), "%"));
        // From 2165 through 2187 every entry has a null unit, so getUnitOfPid returns an empty
        // string for all of them.
        myMap.put("2165", new PidInfo(GlobalData.appContext.getString(R.string.pid_2165), null));
        myMap.put("2166", new PidInfo(GlobalData.appContext.getString(R.string.pid_2166), null));
        myMap.put("2167", new PidInfo(GlobalData.appContext.getString(R.string.pid_2167), null));
        myMap.put("2168", new PidInfo(GlobalData.appContext.getString(R.string.pid_2168), null));
        myMap.put("2169", new PidInfo(GlobalData.appContext.getString(R.string.pid_2169), null));
        myMap.put("216a", new PidInfo(GlobalData.appContext.getString(R.string.pid_216a), null));
        myMap.put("216b", new PidInfo(GlobalData.appContext.getString(R.string.pid_216b), null));
        myMap.put("216c", new PidInfo(GlobalData.appContext.getString(R.string.pid_216c), null));
        myMap.put("216d", new PidInfo(GlobalData.appContext.getString(R.string.pid_216d), null));
        myMap.put("216e", new PidInfo(GlobalData.appContext.getString(R.string.pid_216e), null));
        myMap.put("216f", new PidInfo(GlobalData.appContext.getString(R.string.pid_216f), null));
        myMap.put("2170", new PidInfo(GlobalData.appContext.getString(R.string.pid_2170), null));
        myMap.put("2171", new PidInfo(GlobalData.appContext.getString(R.string.pid_2171), null));
        myMap.put("2172", new PidInfo(GlobalData.appContext.getString(R.string.pid_2172), null));
        myMap.put("2173", new PidInfo(GlobalData.appContext.getString(R.string.pid_2173), null));
        myMap.put("2174", new PidInfo(GlobalData.appContext.getString(R.string.pid_2174), null));
        myMap.put("2175", new PidInfo(GlobalData.appContext.getString(R.string.pid_2175), null));
        myMap.put("2176", new PidInfo(GlobalData.appContext.getString(R.string.pid_2176), null));
        myMap.put("2177", new PidInfo(GlobalData.appContext.getString(R.string.pid_2177), null));
        myMap.put("2178", new PidInfo(GlobalData.appContext.getString(R.string.pid_2178), null));
        myMap.put("2179", new PidInfo(GlobalData.appContext.getString(R.string.pid_2179), null));
        myMap.put("217a", new PidInfo(GlobalData.appContext.getString(R.string.pid_217a), null));
        myMap.put("217b", new PidInfo(GlobalData.appContext.getString(R.string.pid_217b), null));
        myMap.put("217c", new PidInfo(GlobalData.appContext.getString(R.string.pid_217c), null));
        myMap.put("217d", new PidInfo(GlobalData.appContext.getString(R.string.pid_217d), null));
        myMap.put("217e", new PidInfo(GlobalData.appContext.getString(R.string.pid_217e), null));
        myMap.put("217f", new PidInfo(GlobalData.appContext.getString(R.string.pid_217f), null));
        myMap.put("2180", new PidInfo(GlobalData.appContext.getString(R.string.pid_2180), null));
        myMap.put("2181", new PidInfo(GlobalData.appContext.getString(R.string.pid_2181), null));
        myMap.put("2182", new PidInfo(GlobalData.appContext.getString(R.string.pid_2182), null));
        myMap.put("2183", new PidInfo(GlobalData.appContext.getString(R.string.pid_2183), null));
        myMap.put("2184", new PidInfo(GlobalData.appContext.getString(R.string.pid_2184), null));
        myMap.put("2185", new PidInfo(GlobalData.appContext.getString(R.string.pid_2185), null));
        myMap.put("2186", new PidInfo(GlobalData.appContext.getString(R.string.pid_2186), null));
        // This is the last entry; any code outside the listed keys, for example "2188", is treated
        // as not found.
        myMap.put("2187", new PidInfo(GlobalData.appContext.getString(R.string.pid_2187), null));
    }
    /**
     * Returns the stored name, or the pid_not_found resource text followed by the code in
     * parentheses when the code has no entry.
     */
    public static String getNameOfPid(String paramId) {
        // The map is read twice on a hit. A miss on "21ff" yields the not-found text plus "
        // (21ff)"; a null argument is a plain miss in HashMap and yields " (null)" after that
        // text.
        return myMap.get(paramId) != null ? myMap.get(paramId).getName() : GlobalData.appContext.getString(R.string.pid_not_found) +" (" + paramId +")";
    }
    /**
     * Starts from an empty string so that both an unknown code and an entry with a null unit
     * return "" rather than null.
     */
    public static String getUnitOfPid(String paramId) {
        String myUnit = "";
        if (myMap.get(paramId) != null){
            myUnit = myMap.get(paramId).getUnit();
            // Turns a stored null unit into "", so "2101" returns "" while "210c" returns "rpm".
            myUnit = myUnit == null ? "" : myUnit;
        }
        return myUnit;
    }
}
