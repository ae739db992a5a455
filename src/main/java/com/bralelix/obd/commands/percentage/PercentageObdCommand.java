package com.bralelix.obd.commands.percentage;

import com.bralelix.obd.commands.ObdCommand;

/**
 * 
 * Returns percentage 0-100%.
 *
 */
public abstract class PercentageObdCommand extends ObdCommand {

	/**
	 * Calculated percentage, 0% until a response is read
	 */
	private float percentage = 0;

	public PercentageObdCommand(PercentageObdCommand other) {
		super(other);
	}

	/**
	 * Constructor for subclasses with certain CMD
	 *
	 * @param command the command to send
	 */
	public PercentageObdCommand(String command) {
		super(command);
	}

	/**
	 * The float divisor keeps fractions. A=255 gives 100.0, A=0 gives 0.0, A=128 gives about 50.2.
	 */
	@Override
	protected void performCalculations() {
		//A*100/255
		percentage = buffer.get(2) * 100 / 255f;
	}

	/**
	 * <p>getFormattedResult.</p>
	 *
	 * @return a {@link String} object.
	 */
	@Override
	public String getFormattedResult() {
		// Appends a literal percent sign, for example "50.2%". The separator follows the default
		// locale.
		return String.format("%.1f%s", percentage, "%");
	}

	/**
	 * <p>Getter for the field <code>percentage</code>.</p>
	 *
	 * @return a float.
	 */
	public float getPercentage() {
		return percentage;
	}
}
