/*
 * Wraps one command with an id and a state. A new job starts in NEW, and its id stays null until
 * setId is called.
 */
package com.bralelix.obd.commands;

/**
 * A command waiting in, or taken from, the service's job queue.
 */
public class ObdCommandJob {

	private Long id;
	private ObdCommand command;
	private ObdCommandJobState state;

	public ObdCommandJob(ObdCommand command) {
		this.command = command;
		state = ObdCommandJobState.NEW;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ObdCommand getCommand() {
		return command;
	}

	public ObdCommandJobState getState() {
		return state;
	}

	public void setState(ObdCommandJobState state) {
		this.state = state;
	}

	/**
	 * NEW is set by the constructor; the other states are only set from outside this class.
	 */
	public enum ObdCommandJobState {
		NEW, RUNNING, EXECUTION_ERROR, QUEUE_ERROR
	}
}
