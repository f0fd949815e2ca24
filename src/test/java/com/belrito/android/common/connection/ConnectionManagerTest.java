package com.belrito.android.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.service.FailbackTimerService;
import com.belrito.android.service.WiFiWakeService;

import java.io.File;
import java.lang.reflect.Field;

import org.belrito.android.R;
import org.belrito.common.application.AppTestBase;
import org.belrito.stubs.XsiStubServer;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPowerManager;

/** Staying connected: keep-alive service, network loss and the reconnect thread, the Wi-Fi wake alarm, failback. */
public class ConnectionManagerTest extends AppTestBase {

	/** The ConnectivityManager the ConnectionManager asks (a static field, so the first test's). */
	private static ConnectivityManager network() throws Exception {
		Field cm = ConnectionManager.class.getDeclaredField("cm");
		cm.setAccessible(true);
		return (ConnectivityManager) cm.get(null);
	}

	/** A private static or instance field's value (to wait for work the app does on its own threads). */
	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void broadcastNetworkChange(boolean connected) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (!connected) {
			intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		}
		app().sendBroadcast(intent);
	}

	private static String bar(MainActivity main) {
		View bar = main.findViewById(R.id.connectivity_bar);
		return bar.getVisibility() == View.VISIBLE
				? ((TextView) main.findViewById(R.id.connectivity_label)).getText().toString() : "";
	}

	@Test
	public void losingTheNetworkMarksCallsUnavailableAndReconnectRestoresThem() throws Exception {
		MainActivity main = loginBehindLicence("carol", "carol-pw");
		// The keep-alive service runs in the foreground while signed in.
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5000);
		assertEquals("", bar(main));
		// The round that login starts ends once it finds everything connected.
		waitFor(() -> field(ConnectionManager.class, app().getConnectionManager(), "reconnectThread") == null, 10000);

		ShadowConnectivityManager network = shadowOf(network());
		NetworkInfo active = network().getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		broadcastNetworkChange(false);
		String callsUnavailable = main.getString(R.string.calls_unavailable);
		waitFor(() -> callsUnavailable.equals(bar(main)), 10000);
		assertFalse(app().isSipConnected());
		assertTrue(app().isLoggedIn());

		network.setActiveNetworkInfo(active);
		broadcastNetworkChange(true);
		// The reconnect thread's first round comes after 5 s.
		waitFor(() -> app().isSipConnected() && "".equals(bar(main)), 20000);
	}

	@Test
	public void loginWithTheChatServerDownSignsInForCallsAndMarksChatUnavailable() throws Exception {
		// A config server whose configuration names an XMPP port nobody listens on.
		XsiStubServer running = server;
		server = new XsiStubServer(0, 1, new File("stubs/xsi-users.xml"));
		server.start();
		try {
			MainActivity main = loginBehindLicence("carol", "carol-pw");
			assertTrue(app().isSipConnected());
			assertFalse(app().isXmppConnected());
			String chatUnavailable = main.getString(R.string.chat_unavailable);
			waitFor(() -> chatUnavailable.equals(bar(main)), 5000);
		} finally {
			server.stop();
			server = running;
		}
	}

	@Test
	public void screenOffWakesForTheRegistrationAndTheFailbackTimer() throws Exception {
		loginBehindLicence("carol", "carol-pw");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// The stack registered for 20 s: the refresh is due at half of that.
		app().getTPJniManager().onRegisterExpiresUpdated(20);
		waitFor(() -> (Integer) field(WiFiWakeService.class, null, "expires") == 10000, 5000);
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor(() -> alarms.peekNextScheduledAlarm() != null, 5000);
		ShadowAlarmManager.ScheduledAlarm wake = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, wake.type);
		assertEquals(10000, wake.interval);
		assertEquals(WiFiWakeService.class.getName(),
				shadowOf(wake.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(app().isScreenOff());

		// The alarm goes off: the service keeps the device awake while the refresh goes out.
		wake.operation.send();
		runServices();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertNotNull(lock);
		assertTrue(lock.isHeld());

		// The stack asks for a failback in 60 s; that timer wakes the failback service.
		app().getTPJniManager().onCreateFailbackTimer(60);
		waitFor(() -> alarms.getScheduledAlarms().size() == 2, 5000);
		ShadowAlarmManager.ScheduledAlarm failback = alarms.getScheduledAlarms().get(1);
		if (!FailbackTimerService.class.getName().equals(
				shadowOf(failback.operation).getSavedIntent().getComponent().getClassName())) {
			failback = alarms.getScheduledAlarms().get(0);
		}
		assertEquals(FailbackTimerService.class.getName(),
				shadowOf(failback.operation).getSavedIntent().getComponent().getClassName());
		long in = failback.triggerAtTime - System.currentTimeMillis();
		assertTrue(String.valueOf(in), in > 55000 && in <= 60000);
		failback.operation.send();
		runServices();
		assertNotSame(lock, ShadowPowerManager.getLatestWakeLock());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Screen on cancels the wake alarm; the failback timer stays.
		waitFor(() -> alarms.getScheduledAlarms().size() == 1, 5000);
		assertEquals(FailbackTimerService.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());
		assertFalse(app().isScreenOff());
	}
}
