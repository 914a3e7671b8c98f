/*
 * Runs the app's transport and loaders against a loopback HttpServer that answers by path. It
 * serves message history, a vehicle list that changes when a cut-off date is sent, and a status
 * echo for the rest. Tests that build RemoteDataSyncService point it at this server through the
 * tds.server system property, which teardown clears.
 */
package dorlaren.mobile.tds.backend.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorlaren.mobile.tds.backend.domain.Asset;
import dorlaren.mobile.tds.backend.domain.AssetFilters;
import dorlaren.mobile.tds.backend.remote.FatalException;
import dorlaren.mobile.tds.backend.remote.HTTPForbiddenAccessException;
import dorlaren.mobile.tds.backend.shared.MessageHistoryItem;
import dorlaren.mobile.tds.backend.shared.ValidUser;

/** The transport's status rules and a loader, against a loopback server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	/**
	 * A new server is created for every test and stopped after it.
	 */
	private HttpServer server;
	/**
	 * The server's base URL, built from the port it was given.
	 */
	private String base;

	/** Answers /gwt?status=N: status N without encryptedUserid, status 0 with it. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and the real port is read back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String body;
			// Two message history items, the second a reply with type 2.
			if (exchange.getRequestURI().getPath().endsWith("messageThreadHistory.do")) {
				body = "[{\"messageDate\":\"12/01/2026 08:00 AM\",\"messageText\":\"Call base\",\"type\":1,\"messageStatus\":2},"
						+ "{\"messageDate\":\"12/01/2026 08:05 AM\",\"messageText\":\"Yes\",\"type\":2,\"messageStatus\":2}]";
			} else if (exchange.getRequestURI().getPath().endsWith("mobilecurrentcoordinates.do")) {
				// The full load names vehicles 1 and 2; the next leaves 1 unchanged, drops 2 and brings 3.
				body = !query.contains("cutOffDate")
						? "[{\"assetId\":1,\"unchanged\":false,\"lastCommMilliseconds\":5,\"assetName\":\"Van 1\"},"
								+ "{\"assetId\":2,\"unchanged\":false,\"lastCommMilliseconds\":5,\"assetName\":\"Van 2\"}]"
						: "[{\"assetId\":1,\"unchanged\":true},{\"assetId\":2,\"unchanged\":false,\"lastCommMilliseconds\":9,\"assetName\":null},"
								+ "{\"assetId\":3,\"unchanged\":false,\"lastCommMilliseconds\":9,\"assetName\":\"Van 3\"}]";
			} else {
				// With encryptedUserid=u1 the status is 0. Otherwise the number after "status=" is
				// used, so "status=-401" gives -401.
				String status = query.contains("encryptedUserid=u1") ? "0" : query.replaceAll(".*status=(-?\\d+).*", "$1");
				// Echoes the query in data.q so the test can see exactly what the client sent.
				body = "{\"response\":{\"status\":" + status + ",\"message\":null,\"data\":{\"q\":\"" + query + "\"}}}";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Removes the server address set by the service tests.
		System.clearProperty("tds.server");
	}

	/**
	 * Calls the transport directly through an anonymous subclass whose run does nothing.
	 */
	private GWTServerResponse get(String status, String userid) throws Exception {
		ExceptionHandlingRemoteDataService service = new ExceptionHandlingRemoteDataService(RuntimeEnvironment.getApplication()) {
			public void run() {
			}
		};
		return service.internalGWTGetExecute(base + "/gwt?status=" + status, userid, false, true);
	}

	@Test
	public void gwtStatusRules() throws Exception {
		GWTServerResponse ok = get("0", "u1");
		assertEquals(0, ok.getStatus());
		assertNull(ok.getMessage());
		// A status of 0 comes back on the first try, and the query shows nothing was added to it.
		assertEquals("status=0", ((JSONObject) ok.getResponseObject()).getString("q"));

		GWTServerResponse retried = get("-401", "u1");
		// Status -401 makes the client send again with encryptedUserid=u1, which this server
		// answers with status 0.
		assertEquals("status=-401&encryptedUserid=u1", ((JSONObject) retried.getResponseObject()).getString("q"));

		// A -401 challenge with no user id to send must raise HTTPForbiddenAccessException.
		try {
			get("-401", null);
			fail("a login challenge without a user id is forbidden");
		} catch (HTTPForbiddenAccessException expected) {
		}
		// Any other non-zero status, here -5, raises FatalException.
		try {
			get("-5", "u1");
			fail("any other status is fatal");
		} catch (FatalException expected) {
		}
	}

	@Test
	public void assetRefreshAddsNewVehiclesAndDropsUnnamedOnes() throws Exception {
		System.setProperty("tds.server", base);
		RemoteDataSyncService service = Robolectric.setupService(RemoteDataSyncService.class);
		ValidUser user = new ValidUser();
		user.setCompanyLocationId(1L);
		// The private validUser field is set by reflection to give the service a user with
		// location 1.
		java.lang.reflect.Field signedIn = RemoteDataSyncService.class.getDeclaredField("validUser");
		signedIn.setAccessible(true);
		signedIn.set(service, user);
		// With a cut-off of 0 the first load is full, and vehicles 1 and 2 come back. The second
		// load, with a cut-off of 5, is the one the server answers with the changed list.
		new AssetDataRefreshLoader(service, "u1", 1L, null, new AssetFilters(), 0L, service).run();
		new AssetDataRefreshLoader(service, "u1", 1L, null, new AssetFilters(), 5L, service).run();

		Parcelable[] assets = service.broadcastAssetData().getParcelableArrayExtra("assets");
		// Vehicle 1 is kept as unchanged, vehicle 2 is dropped because its name is now null, and
		// vehicle 3 is added, which leaves two.
		assertEquals(2, assets.length);
		assertEquals("Van 1", ((Asset) assets[0]).getAssetName());
		assertEquals("Van 3", ((Asset) assets[1]).getAssetName());
	}

	@Test
	public void messageHistoryLoaderBroadcastsTheServersMessages() {
		System.setProperty("tds.server", base);
		RemoteDataSyncService service = Robolectric.setupService(RemoteDataSyncService.class);
		new MessageHistoryDataLoader(service, "u1", 3L, 11L, service).run();

		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast is the loader's result.
		Intent loaded = sent.get(sent.size() - 1);
		assertEquals(RemoteDataSyncService.MESSAGE_HISTORY_LOAD_COMPLETE_INTENT, loaded.getAction());
		Parcelable[] items = loaded.getParcelableArrayExtra("messageHistory");
		assertEquals(2, items.length);
		MessageHistoryItem reply = (MessageHistoryItem) items[1];
		assertEquals("Yes", reply.getMessageText());
		assertEquals(2, reply.getType());
		// The first item's date keeps the text as the server sent it.
		assertTrue(((MessageHistoryItem) items[0]).getMessageDate().startsWith("12/01/2026"));
	}
}
