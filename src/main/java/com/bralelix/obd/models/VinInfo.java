/*
 * Maps the leading characters of a vehicle identification number to a manufacturer name using two
 * lookup tables that the constructor fills once per instance. A caller passes a three-character
 * prefix to searchThreeCharsManufacturer, which tries the three-character table first and falls
 * back to the two-character table on the first two characters. The tables are plain HashMaps, are
 * never changed after construction, and each instance builds its own copy.
 */
package com.bralelix.obd.models;

import java.util.HashMap;

/**
 * Lookups are exact, case-sensitive key matches, so a lowercase prefix such as "wvw" matches
 * nothing in either table.
 */
public class VinInfo  {

    /**
     * Three-character prefixes to manufacturer names. This table is always checked first, so an
     * entry here takes precedence over a two-character entry sharing its first two characters.
     */
    private HashMap<String, String> hMapThreeChars;
    /**
     * Two-character prefixes used only as a fallback when the three-character lookup misses;
     * several of these share a first letter with three-character keys naming a different maker.
     */
    private HashMap<String, String> hMapTwoChars;



    /**
     * Fills both tables; the order of put calls does not matter because every key appears once,
     * and a repeated key would simply keep the last value.
     */
    public VinInfo(){

        hMapThreeChars = new HashMap<>();
        hMapTwoChars = new HashMap<>();

        // Entries are grouped by manufacturer only for readability; a name may appear under many
        // unrelated prefixes.
        hMapThreeChars.put("AFA", "Ford");
        hMapThreeChars.put("LVS", "Ford");
        hMapThreeChars.put("MNB", "Ford");
        hMapThreeChars.put("PE1", "Ford");
        hMapThreeChars.put("VS6", "Ford");
        hMapThreeChars.put("WF0", "Ford");

        hMapThreeChars.put("1FA", "Ford");
        hMapThreeChars.put("1FB", "Ford");
        hMapThreeChars.put("1FC", "Ford");
        hMapThreeChars.put("1FD", "Ford");
        hMapThreeChars.put("1FM", "Ford");
        hMapThreeChars.put("1FT", "Ford");

        hMapThreeChars.put("2FA", "Ford");
        hMapThreeChars.put("2FB", "Ford");
        hMapThreeChars.put("2FC", "Ford");
        hMapThreeChars.put("2FM", "Ford");
        hMapThreeChars.put("2FT", "Ford");

        hMapThreeChars.put("3FA", "Ford");
        hMapThreeChars.put("3FE", "Ford");
        hMapThreeChars.put("6FP", "Ford");
        hMapThreeChars.put("8AF", "Ford");
        hMapThreeChars.put("9BF", "Ford");

        hMapThreeChars.put("AAV", "Volkswagen");
        hMapThreeChars.put("VWV", "Volkswagen");
        hMapThreeChars.put("WVW", "Volkswagen");
        hMapThreeChars.put("WV1", "Volkswagen");
        hMapThreeChars.put("WV2", "Volkswagen");

        hMapThreeChars.put("1VW", "Volkswagen");

        hMapThreeChars.put("2V4", "Volkswagen");

        hMapThreeChars.put("3VW", "Volkswagen");
        hMapThreeChars.put("8AW", "Volkswagen");
        hMapThreeChars.put("9BW", "Volkswagen");

        hMapThreeChars.put("JA3", "Mitsubishi");
        hMapThreeChars.put("MMB", "Mitsubishi");
        hMapThreeChars.put("MMT", "Mitsubishi");
        hMapThreeChars.put("XMC", "Mitsubishi");
        hMapThreeChars.put("6MM", "Mitsubishi");

        hMapThreeChars.put("LZE", "Isuzu");
        hMapThreeChars.put("MPA", "Isuzu");
        hMapThreeChars.put("MP1", "Isuzu");

        hMapThreeChars.put("JHM", "Honda");
        hMapThreeChars.put("JHG", "Honda");
        hMapThreeChars.put("JHL", "Honda");
        hMapThreeChars.put("MA7", "Honda");
        hMapThreeChars.put("MHR", "Honda");
        hMapThreeChars.put("MRH", "Honda");
        hMapThreeChars.put("SHS", "Honda");
        hMapThreeChars.put("2HG", "Honda");
        hMapThreeChars.put("2HK", "Honda");
        hMapThreeChars.put("93H", "Honda");

        hMapThreeChars.put("MM8", "Mazda");
        hMapThreeChars.put("PE3", "Mazda");
        hMapThreeChars.put("1YV", "Mazda");

        hMapThreeChars.put("MNT", "Nissan");
        hMapThreeChars.put("SJN", "Nissan");
        hMapThreeChars.put("VSK", "Nissan");
        hMapThreeChars.put("5N1", "Nissan");
        hMapThreeChars.put("6F4", "Nissan");

        hMapThreeChars.put("MA3", "Suzuki");
        hMapThreeChars.put("TSM", "Suzuki");
        hMapThreeChars.put("VSE", "Suzuki");
        hMapThreeChars.put("8AK", "Suzuki");

        hMapThreeChars.put("LTV", "Toyota");
        hMapThreeChars.put("MR0", "Toyota");
        hMapThreeChars.put("NMT", "Toyota");
        hMapThreeChars.put("6T1", "Toyota");
        hMapThreeChars.put("8AJ", "Toyota");
        hMapThreeChars.put("93R", "Toyota");

        hMapThreeChars.put("KM8", "Hyundai");
        hMapThreeChars.put("KMH", "Hyundai");
        hMapThreeChars.put("MAL", "Hyundai");
        hMapThreeChars.put("2HM", "Hyundai");
        hMapThreeChars.put("5NP", "Hyundai");

        hMapThreeChars.put("KNA", "Kia");
        hMapThreeChars.put("KNB", "Kia");
        hMapThreeChars.put("KNC", "Kia");

        hMapThreeChars.put("KNM", "Renault");
        hMapThreeChars.put("L56", "Renault");
        hMapThreeChars.put("UU1", "Renault");
        hMapThreeChars.put("VF1", "Renault");
        hMapThreeChars.put("VF6", "Renault");
        hMapThreeChars.put("8A1", "Renault");
        hMapThreeChars.put("93Y", "Renault");
        hMapThreeChars.put("9FB", "Renault");

        hMapThreeChars.put("MC2", "Volvo");
        hMapThreeChars.put("YV1", "Volvo");
        hMapThreeChars.put("YV4", "Volvo");
        hMapThreeChars.put("YV2", "Volvo");
        hMapThreeChars.put("YV3", "Volvo");
        hMapThreeChars.put("4V1", "Volvo");
        hMapThreeChars.put("4V2", "Volvo");
        hMapThreeChars.put("4V3", "Volvo");
        hMapThreeChars.put("4V4", "Volvo");
        hMapThreeChars.put("4V5", "Volvo");
        hMapThreeChars.put("4V6", "Volvo");
        hMapThreeChars.put("4VL", "Volvo");
        hMapThreeChars.put("4VM", "Volvo");
        hMapThreeChars.put("4VZ", "Volvo");

        hMapThreeChars.put("MMM", "Chevrolet");
        hMapThreeChars.put("1GC", "Chevrolet");
        hMapThreeChars.put("1G1", "Chevrolet");
        hMapThreeChars.put("2G1", "Chevrolet");
        hMapThreeChars.put("8AG", "Chevrolet");
        hMapThreeChars.put("8GG", "Chevrolet");
        hMapThreeChars.put("9BG", "Chevrolet");

        hMapThreeChars.put("WDB", "Mercedes-Benz");
        hMapThreeChars.put("9BM", "Mercedes-Benz");
        hMapThreeChars.put("NLE", "Mercedes-Benz");
        hMapThreeChars.put("WDD", "Mercedes-Benz");

        hMapThreeChars.put("SAL", "Land Rover");

        hMapThreeChars.put("SAJ", "Jaguar");

        hMapThreeChars.put("SAR", "Rover");

        hMapThreeChars.put("SCA", "Rolls Royce");

        hMapThreeChars.put("SDB", "Peugeot");
        hMapThreeChars.put("8AD", "Peugeot");
        hMapThreeChars.put("8GD", "Peugeot");
        hMapThreeChars.put("936", "Peugeot");
        hMapThreeChars.put("VF3", "Peugeot");

        hMapThreeChars.put("TMB", "Skoda");
        hMapThreeChars.put("TMP", "Skoda");
        hMapThreeChars.put("TM9", "Skoda");

        hMapThreeChars.put("TRU", "Audi");
        hMapThreeChars.put("WAU", "Audi");
        hMapThreeChars.put("93U", "Audi");

        hMapThreeChars.put("VF7", "Citroën");
        hMapThreeChars.put("935", "Citroën");

        hMapThreeChars.put("VF8", "Matra");

        hMapThreeChars.put("VSS", "Seat");

        hMapThreeChars.put("VSX", "Opel");
        hMapThreeChars.put("W0L", "Opel");

        hMapThreeChars.put("WBA", "BMW");
        hMapThreeChars.put("WBS", "BMW");
        hMapThreeChars.put("4US", "BMW");

        hMapThreeChars.put("YK1", "Saab");
        hMapThreeChars.put("YS3", "Saab");

        hMapThreeChars.put("ZAR", "Alfa Romeo");

        hMapThreeChars.put("ZFA", "Fiat");
        hMapThreeChars.put("ZFC", "Fiat");
        hMapThreeChars.put("8AP", "Fiat");
        hMapThreeChars.put("9BD", "Fiat");

        hMapThreeChars.put("ZLA", "Lancia");

        hMapThreeChars.put("WDC", "Chrysler");
        hMapThreeChars.put("1C3", "Chrysler");
        hMapThreeChars.put("1C6", "Chrysler");
        hMapThreeChars.put("2C3", "Chrysler");

        hMapThreeChars.put("1D3", "Dodge");
        hMapThreeChars.put("2D3", "Dodge");
        hMapThreeChars.put("3D3", "Dodge");


        // Example of precedence: "JA3" is found here as Mitsubishi and never reaches the "JA"
        // entry below, while "JAB" misses the three-character table and resolves through "JA".
        hMapTwoChars.put("4S", "Isuzu");
        hMapTwoChars.put("JA", "Isuzu");

        hMapTwoChars.put("1H", "Honda");
        hMapTwoChars.put("3H", "Honda");
        hMapTwoChars.put("5F", "Honda");

        hMapTwoChars.put("JM", "Mazda");
        hMapTwoChars.put("4F", "Mazda");

        hMapTwoChars.put("JN", "Nissan");
        hMapTwoChars.put("1N", "Nissan");
        hMapTwoChars.put("3N", "Nissan");

        hMapTwoChars.put("JS", "Suzuki");
        hMapTwoChars.put("JT", "Toyota");
        hMapTwoChars.put("2T", "Toyota");
        hMapTwoChars.put("4T", "Toyota");
        hMapTwoChars.put("5T", "Toyota");


    }

    /**
     * Expects exactly three characters. A longer string such as a full VIN never equals a
     * three-character key, so it falls through to the two-character table; for example "WVWZZZ"
     * misses both and yields "". Input shorter than two characters that misses the first table
     * makes substring throw StringIndexOutOfBoundsException, and null input throws
     * NullPointerException at substring.
     */
    public String searchThreeCharsManufacturer(String _vinChars){

        // The initial empty value is overwritten on the next line, so the result comes only from
        // the lookups below.
        String result = "";

        // HashMap.get returns null on a miss, which is the signal for the fallback.
        result = this.hMapThreeChars.get(_vinChars);
        if(result == null){
            // Only the first two characters are used for the fallback, for example "JTD" misses
            // the three-character table, "JT" is looked up, and the result is "Toyota".
            result = searchTwoCharsManufacturer(_vinChars.substring(0,2));
            // Converts a miss in both tables to an empty string, so this method never returns
            // null, unlike searchTwoCharsManufacturer; "ZZZ" traces to "ZZ", which is absent,
            // giving "".
            result = result == null ? "" : result;
        }


        return result;

    }

    /**
     * Returns null when the key is absent, so direct callers must handle null themselves; only
     * searchThreeCharsManufacturer maps that to "".
     */
    public String searchTwoCharsManufacturer(String _vinChars){

        return this.hMapTwoChars.get(_vinChars);
    }



}
