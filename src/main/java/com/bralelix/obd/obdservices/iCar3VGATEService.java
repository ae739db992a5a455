package com.bralelix.obd.obdservices;

import android.util.Log;

import com.bralelix.obd.commands.ObdCommandJob;
import com.bralelix.obd.commands.engine.SupportedPidsObdCommand;
import com.bralelix.obd.commands.protocol.LineFeedOffObdCommand;
import com.bralelix.obd.commands.protocol.ObdEcuEngineOnly;
import com.bralelix.obd.commands.protocol.ObdResetCommand;
import com.bralelix.obd.commands.protocol.ObdShowHeadersCommand;
import com.bralelix.obd.commands.protocol.SelectProtocolObdCommand;
import com.bralelix.obd.commands.protocol.TimeoutObdCommand;
import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.services.GeneralOBDService;

import java.util.ArrayList;

/**
 * Uses the same start sequence as IOBD2XTOOLService, apart from the line-feed, protocol and
 * ECU-selection commands. The 0100 answers are handled by the inherited
 * proccessSupportedPIDsAnswer, since this class does not override it.
 */
public class iCar3VGATEService extends GeneralOBDService {

	/**
	 * In this method we will send all the commands to the OBD in order to initialize it correctly.
	 * The order of the commands is very important, since we have to establish the parameters
	 * and to get the supported PIDs by the car.
	 * 
	 */
	@Override
	public void startLaunchingCommands(){
		Log.d("GO", "Connected child iCar...");
		FileLog.writeFile("[OBD GENERAL] ==> Connected VG...");
		queueJob(new ObdCommandJob(new ObdResetCommand()));
		queueJob(new ObdCommandJob(new LineFeedOffObdCommand()));
		queueJob(new ObdCommandJob(new TimeoutObdCommand(0x3E))); //Time out

		queueJob(new ObdCommandJob(new SelectProtocolObdCommand("AT SP A0")));
		queueJob(new ObdCommandJob(new ObdShowHeadersCommand()));

		// Queued after the protocol and header settings and before 0100, so the supported-PIDs
		// request is sent after it.
		queueJob(new ObdCommandJob(new ObdEcuEngineOnly()));

		// These fields are reset before the 0100 job is queued so that its answer is treated as
		// the initializing one.
		supportedPIDs = new ArrayList<>();
		useAllPids=true;

		isInitializing = true;
		wasRPMNoData = false;
		queueJob(new ObdCommandJob(new SupportedPidsObdCommand()));
	}



}
