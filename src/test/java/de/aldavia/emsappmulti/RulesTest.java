/*
 * Tests the non-UI rules behind the screens: decrypting an activation hash, splitting credentials,
 * parsing link parameters, choosing localized conference info, building event programs, fixing
 * event end times, naming local files and formatting event dates. Each test calls the static or
 * instance method directly and compares its result with values worked out from the inputs. Tests
 * that change shared state, the default locale or the DAO session, restore or clear it where the
 * next check depends on it.
 */
package de.aldavia.emsappmulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.aldavia.emsappmulti.data.Event;
import de.aldavia.emsappmulti.data.EventDay;
import de.aldavia.emsappmulti.data.EventProgram;
import de.aldavia.emsappmulti.db.Konferenz;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on. */
public class RulesTest extends AppTestBase {

	@Test
	public void decryptMessageNeedsTheKeyOfEmailAndConferenceName() throws Exception {
		byte[] iv = "0123456789abcdef".getBytes("UTF-8");
		// The AES key is the SHA-256 digest of the combined string passed to decryptMessage, so
		// only that exact string decrypts the hash.
		byte[] key = MessageDigest.getInstance("SHA-256").digest("anna@example.comConf".getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		// The hash is the Base64 IV followed by the Base64 ciphertext, encrypted with AES/CBC and
		// PKCS5 padding.
		String hash = Base64.encodeBase64String(iv) + Base64.encodeBase64String(cipher.doFinal("anna:secret".getBytes("UTF-8")));

		assertEquals("anna:secret", EmsService.decryptMessage(hash, "anna@example.comConf"));
		try {
			// A different key string must raise an exception; the broad catch accepts any
			// exception type.
			EmsService.decryptMessage(hash, "ben@example.comConf");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void credentialsNeedExactlyOneColon() throws Exception {
		EmsConfig config = new EmsConfig(null);
		// Rejected inputs: no colon, two colons, and an empty password; an empty user, as in
		// ":secret" below, is accepted.
		for (String credentials : new String[] { "anna", "a:b:c", "anna:" }) {
			try {
				EmsService.updateKonferenzCredentials(config, credentials);
				fail(credentials);
			} catch (Exception e) {
				assertEquals("Credentials have wrong size", e.getMessage());
			}
		}
		EmsService.updateKonferenzCredentials(config, ":secret");
		assertEquals("", config.getUser());
		assertEquals("secret", config.getPassword());
		assertTrue(config.isLoggedIn());
	}

	@Test
	public void urlParametersAreDecodedAndRepeatedKeysKeepTheirOrder() throws Exception {
		String link = "emsapp://activate?url=http%3A%2F%2F127.0.0.1%3A8080&hash=a%2Bb%3D&x=1&x=2&flag";
		// Values are URL-decoded, so "a%2Bb%3D" becomes "a+b=", and a repeated key collects its
		// values in link order.
		Map<String, List<String>> params = EmsService.getUrlParameters(link);

		assertEquals(Arrays.asList("a+b="), params.get("hash"));
		assertEquals(Arrays.asList("1", "2"), params.get("x"));
		// A key without "=" maps to a list holding one empty string.
		assertEquals(Arrays.asList(""), params.get("flag"));
		assertEquals("http://127.0.0.1:8080", EmsService.getBaseUrl(link));
		// A link without a query string gives an empty map.
		assertTrue(EmsService.getUrlParameters("emsapp://activate").isEmpty());
	}

	/**
	 * Lenient JSON with unquoted keys and single quotes, which org.json accepts; the legal notice
	 * has per-language texts plus a default language.
	 */
	private static final String INFO = "{name: 'Conf', startseite: 'http://s', featDocs: false, featMyContacts: true,"
			+ " featNews: true, featPOI: true, impressum: {default: 'en', en: 'E', de: 'D'}}";

	private String impressum(EmsConfig config, Locale locale, String json) throws JSONException {
		Locale device = Locale.getDefault();
		// The default locale is swapped only for this call and restored in finally, so other tests
		// keep the device locale.
		Locale.setDefault(locale);
		try {
			return EmsService.updateKonferenzInfo(config, new JSONObject(json)).getImpressum();
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void conferenceInfoTakesTheDeviceLanguageThenTheDefault() throws Exception {
		EmsConfig.setContext(RuntimeEnvironment.getApplication());
		EmsConfig config = EmsConfig.getInstance(server.getBaseUrl());

		assertEquals("D", impressum(config, Locale.GERMAN, INFO));
		// French has no entry, so the default language gives "E".
		assertEquals("E", impressum(config, Locale.FRENCH, INFO));
		// With the default pointing at a language that has no entry, the legal notice is null.
		assertNull(impressum(config, Locale.ITALIAN, INFO.replace("default: 'en'", "default: 'es'")));
		Konferenz konferenz = config.getKonferenzInfo();
		assertEquals("Conf", konferenz.getName());
		assertEquals(Boolean.FALSE, konferenz.getFeatDocs());
	}

	@Test
	public void conferenceInfoWithAMissingFieldIsNotSaved() throws Exception {
		EmsConfig.setContext(RuntimeEnvironment.getApplication());
		EmsConfig config = EmsConfig.getInstance(server.getBaseUrl());
		try {
			// The missing feature flag makes the update throw a JSONException.
			EmsService.updateKonferenzInfo(config, new JSONObject(INFO.replace("featPOI: true,", "")));
			fail();
		} catch (JSONException expected) {
		}
		// Clearing the session drops cached entities, so the load below reads the database and
		// shows that the placeholder name was not overwritten.
		EmsConfig.getDaoSession().clear();
		assertEquals("Lege an...", EmsConfig.getDaoSession().getKonferenzDao().load(config.getKonferenzInfo().getId()).getName());
	}

	private static String event(String titel, String datvon, String uhrvon, String datbis, String uhrbis) {
		return "{titel: '" + titel + "', datvon: '" + datvon + "', uhrvon: '" + uhrvon + "', datbis: '" + datbis
				+ "', uhrbis: '" + uhrbis + "'}";
	}

	/**
	 * Flattens a program into "day title" strings in program order, for easy comparison.
	 */
	private static List<String> days(EventProgram program) {
		List<String> days = new ArrayList<String>();
		for (EventDay day : program.eventDays) {
			for (Event event : day.events) {
				days.add(day.day + " " + event.getTitel());
			}
		}
		return days;
	}

	@Test
	public void eventProgramSortsOwnDaysAndGroupsPublicAndWaitingByDate() throws Exception {
		// Own events come from date-keyed arrays; the "not-a-day" key is ignored, while the public
		// and waiting arrays are grouped by each event's start date.
		JSONObject list = new JSONObject("{'2027-05-13': [" + event("Tour", "2027-05-13", "10:00:00", "2027-05-13", "12:00:00")
				+ "], '2027-05-12': [" + event("Dinner", "2027-05-12", "19:00:00", "2027-05-12", "23:00:00") + ", "
				+ event("Talk", "2027-05-12", "09:00:00", "2027-05-12", "10:00:00") + "], 'not-a-day': ["
				+ event("Lost", "2027-05-12", "09:00:00", "2027-05-12", "10:00:00") + "], public: ["
				+ event("Panel", "2027-05-14", "16:00:00", "2027-05-14", "17:00:00") + ", "
				+ event("Keynote", "2027-05-12", "09:00:00", "2027-05-12", "10:00:00") + "], waiting: ["
				+ event("Boat", "2027-05-13", "15:00:00", "2027-05-13", "17:00:00") + "]}");

		// Days are sorted, and within a day events are sorted by start, so Talk at nine comes
		// before Dinner at seven in the evening even though it is listed after it.
		assertEquals(Arrays.asList("2027-05-12 Talk", "2027-05-12 Dinner", "2027-05-13 Tour"),
				days(new EventProgram(list, EventProgram.ProgramType.OWN)));
		assertEquals(Arrays.asList("2027-05-12 Keynote", "2027-05-14 Panel"),
				days(new EventProgram(list, EventProgram.ProgramType.PUBLIC)));
		assertEquals(Arrays.asList("2027-05-13 Boat"), days(new EventProgram(list, EventProgram.ProgramType.WAITING)));
		// An empty object gives no days.
		assertTrue(new EventProgram(new JSONObject(), EventProgram.ProgramType.OWN).eventDays.isEmpty());
	}

	@Test
	public void anEndBeforeTheStartMovesToTheStartsDayOrTheNext() throws Exception {
		// The end date lies before the start, but 23:00 is after the 20:00 start, so the end moves
		// to the start's day at 23:00.
		Event sameDay = new Event(new JSONObject(event("A", "2027-05-12", "20:00:00", "2027-05-01", "23:00:00")));
		assertEquals(new DateTime(2027, 5, 12, 23, 0).getMillis(), sameDay.getEnde().getMillis());
		// A 01:00 end is before the 20:00 start, so it moves to the day after the start.
		Event nextDay = new Event(new JSONObject(event("B", "2027-05-12", "20:00:00", "2027-05-12", "01:00:00")));
		assertEquals(new DateTime(2027, 5, 13, 1, 0).getMillis(), nextDay.getEnde().getMillis());
	}

	@Test
	public void localFileNameIsTheUrlsHashWithTheFilesExtension() {
		EmsDocumentManager manager = EmsDocumentManager.getInstance();
		String news = manager.getLocalFileName("http://h/download.php?section=news&name=a.pdf", "a.pdf");
		String docs = manager.getLocalFileName("http://h/download.php?section=dokument&name=a.pdf", "a.pdf");

		assertTrue(news.endsWith(".pdf"));
		// The sections differ, so the names differ although the file name is the same, and equal
		// inputs give equal names.
		assertTrue(!news.equals(docs));
		assertEquals(news, manager.getLocalFileName("http://h/download.php?section=news&name=a.pdf", "a.pdf"));
		// Only the file's own name gives the extension, never a directory.
		String notes = manager.getLocalFileName("http://h/download.php?section=news&name=v1.2%2Fnotes", "v1.2/notes");
		// "v1.2/notes" gives the extension ".notes" from the part after the slash, and the name
		// contains no slash.
		assertTrue(notes, notes.endsWith(".notes") && !notes.contains("/"));
	}

	@Test
	public void eventDatesShowTimesOnlyForOwnEventsInTheListAndBothDatesForLongOnes() {
		Event event = new Event();
		DateTime start = new DateTime(2027, 5, 12, 9, 0);
		event.setStart(start);
		event.setEnde(start.plusHours(2));
		String time = DateTimeFormat.shortTime().print(start) + " - " + DateTimeFormat.shortTime().print(start.plusHours(2));
		String dateTime = DateTimeFormat.shortDateTime().print(start) + " - ";

		// A two-hour own event with false shows only start and end times.
		assertEquals(time, MyProgramActivity.formatEventDate(event, false));
		// With true the start shows date and time, the end only its time.
		assertEquals(dateTime + DateTimeFormat.shortTime().print(start.plusHours(2)), MyProgramActivity.formatEventDate(event, true));
		event.setEnde(start.plusHours(20));
		event.setPublicevent(true);
		// A twenty-hour public event shows both ends with date and time.
		assertEquals(dateTime + DateTimeFormat.shortDateTime().print(start.plusHours(20)), MyProgramActivity.formatEventDate(event, false));
	}
}
