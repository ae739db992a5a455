package com.bralelix.obd.obdservices;

import android.util.Log;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.ObdCommandJob;
import com.bralelix.obd.commands.control.DtcNumberObdCommand;
import com.bralelix.obd.commands.control.VinObdCommand;
import com.bralelix.obd.commands.engine.SupportedPidsObdCommand;
import com.bralelix.obd.commands.enums.ObdProtocols;
import com.bralelix.obd.commands.protocol.LineFeedOffObdCommand;
import com.bralelix.obd.commands.protocol.ObdResetCommand;
import com.bralelix.obd.commands.protocol.ObdShowHeadersCommand;
import com.bralelix.obd.commands.protocol.SelectProtocolObdCommand;
import com.bralelix.obd.commands.protocol.TimeoutObdCommand;
import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.services.GeneralOBDService;

import java.util.ArrayList;

public class IOBD2XTOOLService extends GeneralOBDService {


	/**
	 * In this method we will send all the commands to the OBD in order to initialize it correctly.
	 * The order of the commands is very important, since we have to establish the parameters
	 * and to get the supported PIDs by the car.
	 * 
	 */
	@Override
	public void startLaunchingCommands(){
		Log.e("herencia", "Entering in the iOBD2 startLaunchingCommands");
		FileLog.writeFile("[OBD iOBD2] ==> Connected...");
		
		// The reset is queued first so that the settings below are applied after it and are not
		// undone by it.
		queueJob(new ObdCommandJob(new ObdResetCommand())); 
		queueJob(new ObdCommandJob(new LineFeedOffObdCommand("AT L0")));  //Line separation
		queueJob(new ObdCommandJob(new TimeoutObdCommand(0x3E))); //Time out
		queueJob(new ObdCommandJob(new SelectProtocolObdCommand(ObdProtocols.AUTO)));
		queueJob(new ObdCommandJob(new ObdShowHeadersCommand()));
		

		// These fields are set before the 0100 job is queued so that its answer is handled by the
		// initialization branch of proccessSupportedPIDsAnswer.
		supportedPIDs = new ArrayList<>();
		useAllPids=true;
		isInitializing = true;
		wasRPMNoData = false;
		queueJob(new ObdCommandJob(new SupportedPidsObdCommand()));
		
	}
	
	
	/**
	 * This method manages the processing of the 0100 answer
	 * This method has been overriden in this class
	 * 
	 * @param cmd The OBD command already processed
	 */
	@Override
	protected void proccessSupportedPIDsAnswer(ObdCommand cmd){
		
		if(isInitializing){
			// The first 0100 answer fixes the ECU count that later answers are compared with.
			numEcusAnswering = ((SupportedPidsObdCommand)cmd).getNumEcus() -2; //dos ecus menos siempre
			// Cleared at once so that every later 0100 answer goes to the comparison branch.
			isInitializing = false;
			initNewTrack();
			Log.e("Calling","Calling OBD answer 0100 iobd");
			// The DTC and VIN jobs are queued before the polling and PID threads are created, so
			// they are already waiting when those threads start.
			queueJob(new ObdCommandJob(new DtcNumberObdCommand()));
			queueJob(new ObdCommandJob(new VinObdCommand()));
			createObdPoolingThread();
			createPidLauncherThread();
			
			numDiffEcusForStopping=0;
			
			
		} else { //Checking a new 0100 answer

			int numEcusNow = ((SupportedPidsObdCommand)cmd).getNumEcus() - 1;
			
			if(numEcusAnswering!=numEcusNow){ //Different to the number we obtained at the beggining of the route
				numDiffEcusForStopping++; //We increase in one the counter of diffent number of ECUS
				
				FileLog.writeFile("Different number ecus expected " + numDiffEcusForStopping);
				Log.d("GeneralOBD", "Different number ecus expected");
				// Any matching answer resets the counter, so the route ends only after five
				// mismatching 0100 answers in a row. For example, mismatch, mismatch, match, then
				// five mismatches ends the route on the last one.
				if(numDiffEcusForStopping>=MAX_TRIES_BEFORE_ENDING_WITH_ECUS){ //If maximum allowed is reached, we finish the route
					FileLog.writeFile("[OBD GENERAL] ==> Finish route with different ECUS");
					Log.d("GeneralOBD", "Finished route!!");
					shouldUpdateToServer = true;
					endRoute();
					
				}
				
			} else { //If The current number of ECUs matches with the one expected, we reset the counter of different number of ECUS
				numDiffEcusForStopping=0;				
			}
			
			
		}
		
	}

	
	
	
}
