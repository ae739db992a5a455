/*
 * Gives each command a fixed, human-readable label. Each constant passes its label to the private
 * constructor, which stores it in value, and getValue hands it back. Command classes such as
 * AbsoluteLoadValue and FuelLevelInput return one of these labels from getName, so the name shown
 * for a command comes from here. The constants carry no command strings or calculations of their
 * own. They only pair a name with display text.
 */
package com.bralelix.obd.commands.enums;

/**
 * 
 * This enum represents all the available OBD commands.
 * 
 */
public enum AvailableCommandNames {

	/**
	 * values() returns the constants in the order they are declared here, and ordinal() follows
	 * that order. Inserting or moving a constant therefore shifts the ordinal of every constant
	 * after it.
	 */
	AIR_INTAKE_TEMP("Air Intake Temperature"),
	AMBIENT_AIR_TEMP("Ambient Air Temperature"),
	ENGINE_COOLANT_TEMP("Engine Coolant Temperature"),
	BAROMETRIC_PRESSURE("Barometric Pressure"),
	FUEL_PRESSURE("Fuel Pressure"),
	ENGINE_LOAD("Engine Load"),
	ENGINE_RUNTIME("Engine Runtime"),
	ENGINE_RPM("Engine RPM"),
	SPEED("Vehicle Speed"),
	/**
	 * The label "Mass Air Flow" is also used by MASS_AIR_FLOW below. Two constants share the same
	 * text, so a label alone cannot tell them apart.
	 */
	MAF("Mass Air Flow"),
	THROTTLE_POS("Throttle Position"),
	TROUBLE_CODES("Trouble Codes"),
	FUEL_LEVEL("Fuel Level"),
	FUEL_CONSUMPTION("Fuel Consumption"),
	FUEL_ECONOMY("Fuel Economy"),
	/**
	 * The two fuel economy variants are labelled only "Fuel Economy 2" and "Fuel Economy 3". The
	 * MAF distinction in their constant names does not appear in the text returned by getValue.
	 */
	FUEL_ECONOMY_WITH_MAF("Fuel Economy 2"),
	FUEL_ECONOMY_WITHOUT_MAF("Fuel Economy 3"),
	DTC_NUMBER("Diagnostic Trouble Codes"),
	EQUIV_RATIO("Command Equivalence Ratio"),
	DISTANCE_TRAVELED_AFTER_CODES_CLEARED("Distance Traveled After Codes Cleared"),
	SUPPORTED_PIDS("Supported PIDs"),
	SUPPORTED_PIDS20TO40("Supported PIDs From 20 To 40"),
	SUPPORTED_PIDS40TO60("Supported PIDs From 40 To 60"),
	SUPPORTED_PIDS60TO80("Supported PIDs From 60 To 80"),
	VIN_CODE("VIN Code"),
	RESET("Reset OBD"),
	/**
	 * CalculatedLoadValueObdCommand returns this label. ENGINE_LOAD above is a separate constant
	 * with its own different label.
	 */
	LOAD_VALUE("Calculated Load Value"),
	EVAPORATIVE_PURGE("Evaporative Purge"),
	FUEL_LEVEL_INPUT("Fuel Level Input"),
	RELATIVE_ACCELERATOR_POSITION("Relative Accelerator Position"),
	INTAKE_AIR_TEMPERATURE("Intake Air Temperature"),
	SYSTEM_VAPOR_PRESSURE("System Vapor Pressure"),
	CATALYST_TEMPERATURE_BANK1_SENSOR1("Catalyst Temperature Bank 1 Sensor 1"),
	CONTROL_MODULE_VOLTAGE("Control Module Voltage"),
	ABSOLUTE_LOAD_VALUE("Absolute Load Value"),
	RELATIVE_THROTTLE_POSITION("Relative Throttle Position"),
	COMMANDED_THROTTLE_ACTUATOR("Commanded Throttle Actuator"),
	TIME_RUN_MIL_ON("Time Run MIL On"),
	TIME_SINCE_DTC_CLEARED("Time Since DTCs Cleared"),
	FUEL_SYSTEM_STATUS("Fuel System Status"),
	SHORT_TERM_FUEL_TRIM_BANK1("Short Term Fuel Trim Bank 1"),
	LONG_TERM_FUEL_TRIM_BANK1("Long Term Fuel Trim Bank 1"),
	SHORT_TERM_FUEL_TRIM_BANK2("Short Term Fuel Trim Bank 2"),
	LONG_TERM_FUEL_TRIM_BANK2("Long Term Fuel Trim Bank 2"),
	INTAKE_MANIFOLD_ABSOLUTE_PRESSURE("Intake Manifold Absolute Pressure"),
	TIMING_ADVANCE("Timing Advance"),
	/**
	 * This has the same label as MAF. Code that maps a label back to a constant by looping over
	 * values() and comparing getValue() finds MAF first, because MAF is declared earlier.
	 */
	MASS_AIR_FLOW("Mass Air Flow"),
	RUN_TIME_ENGINE("Run Time Engine"),
	ASK_PROTOCOL_OBD("Ask Protocol OBD"),
	OXYGEN_SENSOR_VOLTAGE_BANK1_SENSOR1("Oxygen Sensor Voltage Bank 1 Sensor 1"),
	OXYGEN_SENSOR_VOLTAGE_BANK1_SENSOR2("Oxygen Sensor Voltage Bank 1 Sensor 2"),
	OXYGEN_SENSOR_VOLTAGE_BANK1_SENSOR3("Oxygen Sensor Voltage Bank 1 Sensor 3"),
	OXYGEN_SENSOR_VOLTAGE_BANK1_SENSOR4("Oxygen Sensor Voltage Bank 1 Sensor 4"),
	OXYGEN_SENSOR_VOLTAGE_BANK2_SENSOR1("Oxygen Sensor Voltage Bank 2 Sensor 1"),
	OXYGEN_SENSOR_VOLTAGE_BANK2_SENSOR2("Oxygen Sensor Voltage Bank 2 Sensor 2"),
	OXYGEN_SENSOR_VOLTAGE_BANK2_SENSOR3("Oxygen Sensor Voltage Bank 2 Sensor 3"),
	OXYGEN_SENSOR_VOLTAGE_BANK2_SENSOR4("Oxygen Sensor Voltage Bank 2 Sensor 4"),
	OBD_PROTOCOL_STANDARS("OBD Protocol Standars"),
	DISTANCE_TRAVELED_WITH_MALFUNCTION("Distance Traveled With Malfunction"),
	FUEL_RAIL_PRESSURE_RELATIVE("Fuel Rail Pressure Relative"),
	FUEL_RAIL_PRESSURE_DIRECT_INJECT("Fuel Rail Pressure Direct Inject"),
	O2S1_WR_VOLTAGE("O2S1 WR Equivalence Ratio Voltage"),
	O2S2_WR_VOLTAGE("O2S2 WR Equivalence Ratio Voltage"),
	O2S3_WR_VOLTAGE("O2S3 WR Equivalence Ratio Voltage"),
	O2S4_WR_VOLTAGE("O2S4 WR Equivalence Ratio Voltage"),
	O2S5_WR_VOLTAGE("O2S5 WR Equivalence Ratio Voltage"),
	O2S6_WR_VOLTAGE("O2S6 WR Equivalence Ratio Voltage"),
	O2S7_WR_VOLTAGE("O2S7 WR Equivalence Ratio Voltage"),
	O2S8_WR_VOLTAGE("O2S8 WR Equivalence Ratio Voltage"),
	COMMANDED_EGR("Commanded EGR"),
	O2S1_WR_CURRENT("O2S1 WR Equivalence Ratio Current"),
	O2S2_WR_CURRENT("O2S2 WR Equivalence Ratio Current"),
	O2S3_WR_CURRENT("O2S3 WR Equivalence Ratio Current"),
	O2S4_WR_CURRENT("O2S4 WR Equivalence Ratio Current"),
	O2S5_WR_CURRENT("O2S5 WR Equivalence Ratio Current"),
	O2S6_WR_CURRENT("O2S6 WR Equivalence Ratio Current"),
	O2S7_WR_CURRENT("O2S7 WR Equivalence Ratio Current"),
	O2S8_WR_CURRENT("O2S8 WR Equivalence Ratio Current"),
	CATALYST_TEMPERATURE_BANK1_SENSOR2("Catalyst Temperature Bank 1 Sensor 2"),
	CATALYST_TEMPERATURE_BANK2_SENSOR1("Catalyst Temperature Bank 2 Sensor 1"),
	CATALYST_TEMPERATURE_BANK2_SENSOR2("Catalyst Temperature Bank 2 Sensor 2"),
	FUEL_AIR_COMMANDED_EQUIVALENCE("Fuel Air Commanded Equivalence"),
	FUEL_TYPE("Fuel Type"),
	ETHANOL_FUEL("Ethanol Fuel"),
	ABSOLUTE_EVAP_SYSTEM_VAPOR_PRESSURE("Absolute Evap System Vapor Pressure"),
	FUEL_RAIL_PRESSURE_ABSOLUTE("Fuel Rail Pressure Absolute"),
	HYBRID_BATTERY_REMAINING_LIFE("Hybrid Battery Remaining Life"),
	ENGINE_OIL_TEMPERATURE("Engine Oil Temperature"),
	FUEL_INJECTION_TIMING("Fuel Injection Timing"),
	ENGINE_FUEL_RATE("Engine Fuel Rate"),
	STORED_DTC("Stored DTCs");

	/**
	 * The display text is set once in the constructor and is final, so a constant's label cannot
	 * change at runtime.
	 */
	private final String value;

	private AvailableCommandNames(String value) {
		this.value = value;
	}

	/**
	 * Returns the stored label unchanged. Because the method is final, no constant can give it a
	 * body of its own.
	 */
	public final String  getValue(){
		return value;
	}

	
	
}
