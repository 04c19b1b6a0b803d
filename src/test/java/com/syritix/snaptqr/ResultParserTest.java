/*
 * Tests ResultParser: parseResultType sorts a scanned string into a kind, and each parse method
 * turns one kind into an Intent, Bundle, WifiConfiguration or login code. Most parse methods also
 * set the public DataTitle field, which the tests read straight after the call, so the assertions
 * depend on which call ran last on the shared parser. The Bundle variants get their own parser
 * where DataTitle must start unset.
 */
package com.syritix.snaptqr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultParserTest {

	private final ResultParser parser = new ResultParser();

	@Test
	public void classifiesEachKindRegardlessOfCase() {
		String[][] cases = { { "HTTP://a.example", "url" }, { "https://a.example", "url" },
				{ "url:a.example", "url" },
				{ "SnaptLogin:Start;abc", "login" }, { "BEGIN:VEVENT", "event" },
				{ "begin:vcard", "vcard" }, { "MECARD:N:Doe", "mecard" }, { "MAILTO:a@b", "email" },
				{ "geo:1,2", "map" }, { "TEL:555", "phone" }, { "SMSTO:555:hi", "sms" },
				{ "sms:555", "sms" }, { "WIFI:S:home;;", "wifi" }, { "hello", "text" },
				{ "see http://a.example", "text" } };
		for (String[] c : cases) {
			// The input string is the failure message, so a failing case names itself.
			assertEquals(c[0], c[1], parser.parseResultType(c[0]));
		}
	}

	@Test
	public void vCardBecomesAContactPreferringFnOverN() {
		// vCard fields are newline-separated lines, with FN and N both present.
		String vcard = "BEGIN:VCARD\nN:Doe;John\nFN:John Doe\nTEL:555\nORG:Acme\nEMAIL:j@acme.example\n"
				+ "TITLE:Boss\nADR:Main St\nNOTE:hi\nEND:VCARD";
		Intent intent = parser.parseVCardType(vcard);
		assertEquals(Intent.ACTION_INSERT, intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_TYPE, intent.getType());
		assertEquals("John Doe", intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("555", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("Acme", intent.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
		assertEquals("j@acme.example", intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertEquals("Boss", intent.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
		assertEquals("Main St", intent.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
		assertEquals("hi", intent.getStringExtra(ContactsContract.Intents.Insert.NOTES));
		// FN, not N, becomes DataTitle.
		assertEquals("John Doe", parser.DataTitle);

		// Without FN the name falls back to the raw N value, semicolon kept ("Doe;John"). Bundle
		// keys are plain lowercase names rather than the ContactsContract constants.
		Bundle bundle = new ResultParser().parseVCardTypeBundle(vcard.replace("FN:John Doe\n", ""));
		assertEquals("Doe;John", bundle.getString("name"));
		assertEquals("555", bundle.getString("phone"));
		assertEquals("Acme", bundle.getString("company"));
		assertEquals("j@acme.example", bundle.getString("email"));
		assertEquals("Boss", bundle.getString("job_title"));
		assertEquals("Main St", bundle.getString("postal"));
		assertEquals("hi", bundle.getString("notes"));
	}

	@Test
	public void meCardBecomesAContact() {
		// MECARD fields are separated by ";". N is taken as is, so "Doe,John" keeps its comma.
		String mecard = "MECARD:N:Doe,John;TEL:555;ORG:Acme;EMAIL:j@acme.example;ADR:Main St;NOTE:hi;;";
		Intent intent = parser.parseMeCardType(mecard);
		assertEquals(Intent.ACTION_INSERT, intent.getAction());
		assertEquals("Doe,John", intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("555", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("Acme", intent.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
		assertEquals("j@acme.example", intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertEquals("Main St", intent.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
		assertEquals("hi", intent.getStringExtra(ContactsContract.Intents.Insert.NOTES));
		assertEquals("Doe,John", parser.DataTitle);

		ResultParser bundleParser = new ResultParser();
		Bundle bundle = bundleParser.parseMeCardTypeBundle(mecard);
		assertEquals("Doe,John", bundle.getString("name"));
		assertEquals("555", bundle.getString("phone"));
		assertEquals("hi", bundle.getString("notes"));
		// The Bundle variant leaves DataTitle unset, which is why it runs on a fresh parser here.
		assertNull(bundleParser.DataTitle);
	}

	@Test
	public void emailSendsToTheAddress() {
		// A lowercase "mailto:" prefix is stripped as well. EXTRA_EMAIL carries a one-element
		// array.
		Intent intent = parser.parseEmailType("mailto:j@acme.example");
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertArrayEquals(new String[] { "j@acme.example" },
				intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("j@acme.example", parser.DataTitle);
	}

	@Test
	public void eventBecomesACalendarEditTimedOrAllDay() {
		// CRLF-separated lines with timed DTSTART and DTEND. The expected instants come from
		// GregorianCalendar in the JVM's default zone, with month 0 meaning January.
		Intent timed = parser.parseEventType("BEGIN:VEVENT\r\nSUMMARY:Party\r\nDESCRIPTION:Fun\r\n"
				+ "LOCATION:Home\r\nDTSTART:20240102T030400Z\r\nDTEND:20240102T050600Z\r\nEND:VEVENT");
		assertEquals(Intent.ACTION_EDIT, timed.getAction());
		assertEquals("vnd.android.cursor.item/event", timed.getType());
		assertEquals("Party", timed.getStringExtra("title"));
		assertEquals("Fun", timed.getStringExtra("description"));
		assertEquals("Home", timed.getStringExtra("location"));
		assertEquals(new GregorianCalendar(2024, 0, 2, 3, 4).getTimeInMillis(),
				timed.getLongExtra("beginTime", 0));
		assertEquals(new GregorianCalendar(2024, 0, 2, 5, 6).getTimeInMillis(),
				timed.getLongExtra("endTime", 0));
		// The default passed is true, so the parser must set allDay to false explicitly.
		assertFalse(timed.getBooleanExtra("allDay", true));
		assertEquals("Party", parser.DataTitle);

		// LF-separated lines with ";VALUE=DATE" parameters: begin and end are midnight on 2 and 3
		// January.
		Intent allDay = parser.parseEventType("BEGIN:VEVENT\nSUMMARY:Fair\n"
				+ "DTSTART;VALUE=DATE:20240102\nDTEND;VALUE=DATE:20240103\nEND:VEVENT");
		assertEquals(new GregorianCalendar(2024, 0, 2).getTimeInMillis(),
				allDay.getLongExtra("beginTime", 0));
		assertEquals(new GregorianCalendar(2024, 0, 3).getTimeInMillis(),
				allDay.getLongExtra("endTime", 0));
		// The default passed is false, so the parser must set allDay to true.
		assertTrue(allDay.getBooleanExtra("allDay", false));
	}

	@Test
	public void geoPointBecomesAMapViewOrFloats() {
		Intent intent = parser.parseGeoType("geo:48.1,11.5");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The coordinates go into the query of a geo:0,0 URI with a fixed label.
		assertEquals("geo:0,0?q=48.1,11.5 (Scanned Location)", intent.getData().toString());
		assertEquals("48.1,11.5", parser.DataTitle);

		Bundle bundle = parser.parseGeoTypeBundle("geo:48.1,11.5");
		// A delta of 0 is enough because both sides parse the same decimal text to float.
		assertEquals(48.1f, bundle.getFloat("LAT"), 0f);
		assertEquals(11.5f, bundle.getFloat("LONG"), 0f);
		// A non-numeric latitude is not caught by the parser; the NumberFormatException reaches
		// the caller.
		assertThrows(NumberFormatException.class, () -> parser.parseGeoTypeBundle("geo:north,11.5"));
	}

	@Test
	public void webLinkOpensAView() {
		Intent intent = parser.parseURLType("http://a.example/page");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://a.example/page", intent.getData().toString());
		assertEquals("http://a.example/page", parser.DataTitle);

		// A leading "URL:" is stripped from both the data URI and the title.
		intent = parser.parseURLType("URL:http://a.example/page");
		assertEquals("http://a.example/page", intent.getData().toString());
		assertEquals("http://a.example/page", parser.DataTitle);
	}

	@Test
	public void phoneNumberOpensAView() {
		Intent intent = parser.parseTelType("tel:5551234");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("tel:5551234", intent.getData().toString());
		// The title drops the "tel:" prefix, but the view URI keeps it.
		assertEquals("5551234", parser.DataTitle);
	}

	@Test
	public void smsGoesToTheNumberWithItsBody() {
		// With SMSTO the text after the second colon becomes the sms_body extra, and the number
		// becomes both the URI and the title.
		Intent intent = parser.parseSMSType("SMSTO:5551234:see you");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("sms:5551234", intent.getData().toString());
		assertEquals("see you", intent.getStringExtra("sms_body"));
		assertEquals("5551234", parser.DataTitle);

		intent = parser.parseSMSType("sms:5551234");
		assertEquals("sms:5551234", intent.getData().toString());
		// The short "sms:" form adds no body extra at all, not even an empty one.
		assertFalse(intent.hasExtra("sms_body"));
	}

	@Test
	public void wpaNetworkIsConfiguredOtherTypesAreLeftEmpty() {
		// WifiConfiguration wants the SSID and key wrapped in double quotes, and a WPA code gets
		// WPA_PSK key management.
		WifiConfiguration wpa = parser.parseWiFiType("WIFI:S:home;T:WPA;P:secret;;");
		assertEquals("\"home\"", wpa.SSID);
		assertEquals("\"secret\"", wpa.preSharedKey);
		assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertEquals("home", parser.DataTitle);

		// A nopass network leaves the configuration's fields null, yet DataTitle is still taken
		// from the S: field.
		WifiConfiguration open = parser.parseWiFiType("WIFI:S:cafe;T:nopass;;");
		assertNull(open.SSID);
		assertNull(open.preSharedKey);
		assertEquals("cafe", parser.DataTitle);
	}

	@Test
	public void loginCodeIsTheSecondField() {
		// The code is the text between the first and second ";", and the prefix is matched
		// regardless of case.
		assertEquals("abc123", parser.parseLoginType("snaptlogin:start;abc123;end"));
	}
}
