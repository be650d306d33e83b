/*
 * Wraps another listener and, once started, calls its start again on a fixed schedule from one
 * background thread, so a dropped connection is retried without the caller acting. Every other
 * call is passed straight through. stop cancels the schedule and shuts the thread down before
 * stopping the wrapped listener, and a later start builds a fresh thread.
 */
package us.calnerio.android.infrastructure.eventlistener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SupervisingListener implements PeldavikListener {
	
	private final PeldavikListener supervisedListener;
	
	private final long initialDelay;
	
	private final long period;
	
	private final TimeUnit unit;
	
	/**
	 * Shut down when this instance stops, so its thread ends; a later start makes a new one.
	 */
	private ScheduledExecutorService supervisorExecutorService;
	
	/**
	 * Each instance schedules and cancels its own supervisor.
	 */
	private ScheduledFuture<?> supervisorFuture;
	
	public SupervisingListener(
			PeldavikListener supervisedListener, 
			long initialDelay, 
			long period, 
			TimeUnit unit) 
	{
		this.supervisedListener = supervisedListener;
		this.initialDelay = initialDelay;
		this.period = period;
		this.unit = unit;
		supervisorExecutorService = Executors.newSingleThreadScheduledExecutor();
	}

	@Override
	public void start() {
		supervisedListener.start();
		// Schedules only if no supervisor is running, so repeated start calls don't stack periodic
		// tasks.
		startSupervisorIfNecessary();
	}

	@Override
	public void stop() {
		// The schedule is cancelled first so that no new run restarts the wrapped listener after
		// it is stopped; a run already in progress is allowed to finish.
		stopSupervisor();
		supervisedListener.stop();
	}

	@Override
	public boolean isConnected() {
		return supervisedListener.isConnected();
	}

	@Override
	public void addRoomMapping(String roomCode, int roomId) {
		supervisedListener.addRoomMapping(roomCode, roomId);
	}

	@Override
	public void listenRoomEvent(String roomCode) {
		supervisedListener.listenRoomEvent(roomCode);
	}

	@Override
	public void listenUserEvent(String userCode) {
		supervisedListener.listenUserEvent(userCode);
	}

	@Override
	public void listenTokenEvent(String tokenCode) {
		supervisedListener.listenTokenEvent(tokenCode);
	}

	@Override
	public void registerConnectionCallback(ConnectionCallback callback) {
		supervisedListener.registerConnectionCallback(callback);
	}

	@Override
	public void unregisterConnectionCallback(ConnectionCallback callback) {
		supervisedListener.unregisterConnectionCallback(callback);
	}
	
	private void startSupervisorIfNecessary() {
		if (supervisorFuture == null) {
			// Needed after stop, because a shut-down executor rejects new tasks.
			if (supervisorExecutorService.isShutdown()) {
				supervisorExecutorService = Executors.newSingleThreadScheduledExecutor();
			}
			supervisorFuture = supervisorExecutorService.scheduleAtFixedRate(
					new Runnable() {

						@Override
						public void run() {
							// Example: with initialDelay 5, period 30 and seconds as the unit, the
							// first restart comes 5 seconds after start and then one every 30
							// seconds.
							supervisedListener.start();
						}
					}, 
					initialDelay, 
					period, 
					unit
			);
		}
	}
	
	private void stopSupervisor() {
		if (supervisorFuture != null) {
			boolean mayInterruptIfRunning = false;
			supervisorFuture.cancel(mayInterruptIfRunning);
		}
		supervisorExecutorService.shutdown();
		// Cleared so the next start schedules a new task.
		supervisorFuture = null;
	}

}
