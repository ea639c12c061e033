package com.Elvelix.Remix.DJ.Mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part for the app under Robolectric: runs each service the app starts (one
 * instance a class, as Android keeps it) and hands AudioCacheService's binder to whoever binds.
 * Robolectric keeps static state between tests, so a new host clears the process-wide state.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	Host() throws Exception
	{
		// A new LocalBroadcastManager is made on next use, so receivers from earlier tests hear
		// nothing.
		setStatic(LocalBroadcastManager.class, "instance", null);
		// Cleared so no cache maps carry over from an earlier test.
		setStatic(AudioCacheService.class, "cacheMaps", null);
		// NetworkChecker's available flag starts true in every test.
		setStatic(NetworkChecker.class, "available", true);
		Audioplayer_1596697796_79732b3bcd_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1596691759_1d9779d159_PlaylistManager.setLoadedPlaylist(null);
		// Binding to AudioCacheService gets this instance's binder, so the bound and the started
		// service are one object.
		AudioCacheService cache = service(AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
			cache.onBind(new Intent(app, AudioCacheService.class)));
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
		// Keyed by class name, so one instance serves every start of a class.
		Service service = services.get(serviceClass.getName());
		if(service == null)
		{	service = Robolectric.setupService(serviceClass);
			services.put(serviceClass.getName(), service);
		}
		return (T)service;
	}

	void start(Intent intent) throws ClassNotFoundException
	{
		// Robolectric lists a bind among the started services; the bound service is already made.
		if(intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
			return;
		Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// Each start gets a new, rising start id.
		service(serviceClass).onStartCommand(intent, 0, ++startId);
	}

	/**
	 * Starts what the app asked to start and runs the main looper until done holds; false after
	 * ten seconds.
	 */
	boolean runUntil(BooleanSupplier done) throws Exception
	{
		// Ten seconds from the first call.
		final long end = System.currentTimeMillis() + 10000;
		// Starts are drained before each idle; services started while idling run on the next pass.
		while(true)
		{	for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
				start(intent);
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean())
				return true;
			if(System.currentTimeMillis() > end)
				return false;
			// Gives other threads time to post their results before the next pass.
			Thread.sleep(10);
		}
	}
}
