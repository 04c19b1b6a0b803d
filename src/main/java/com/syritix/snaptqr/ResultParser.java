/*
 * Sorts scanned barcode text into a content type by its lowercase prefix, then turns text of each
 * type into something Android can act on: an Intent for contacts, email, calendar, maps, links,
 * calls and SMS, a Bundle for contacts and coordinates, or a WifiConfiguration. A caller is
 * expected to pick the parse method that matches the string returned by parseResultType. Every
 * Intent-building method and parseWiFiType also store a short label in the shared DataTitle field,
 * so it holds whatever the last such call set. The Bundle methods and parseLoginType leave
 * DataTitle untouched. Parsing splits only on line breaks, semicolons and colons, with no
 * escaping.
 */
package com.syritix.snaptqr;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class ResultParser 
{
	/**
	 * Label of the last parsed item, such as a contact name, recipient, coordinates or SSID; null
	 * until a setting method runs, and set to null again when the key a method reads is absent.
	 */
	public String DataTitle = null;
	
	/*===========================================================================    
    Returns the type of data that is to be parsed from the barcode
===========================================================================*/ 
	public String parseResultType(String passedData)
	{
		String resultType;
		passedData = passedData.toLowerCase();
		
		if((passedData.indexOf("http://") == 0) || (passedData.indexOf("https://") == 0) || (passedData.indexOf("url:") == 0))
		{
			resultType = "url";
		}
		else if((passedData.indexOf("snaptlogin:start") == 0))
		{
			resultType = "login";
		}
		else if(passedData.indexOf("begin:vevent") == 0)
		{
			resultType = "event";
		}
		else if(passedData.indexOf("begin:vcard") == 0)
		{
			resultType = "vcard";
		}
		else if(passedData.indexOf("mecard:") == 0)
		{
			resultType = "mecard";
		}
		else if(passedData.indexOf("mailto:") == 0)
		{
			resultType = "email";
		}
		else if(passedData.indexOf("geo:") == 0)
		{
			resultType = "map";
		}
		else if(passedData.indexOf("tel:") == 0)
		{
			resultType = "phone";
		}
		else if((passedData.indexOf("smsto:") == 0) || (passedData.indexOf("sms:") == 0))
		{
			resultType = "sms";
		}
		else if(passedData.indexOf("wifi:") == 0)
		{
			resultType = "wifi";
		}
		else
		{
			// Anything unmatched, including an empty string, is reported as plain text.
			resultType = "text";
		}
		
		return resultType;
	}
	
	/*===========================================================================    
    Returns a contact insert Intent parsed from the passed vcard string
===========================================================================*/ 
	public Intent parseVCardType(String data)
	{
		// Newlines become "~^" and the text is then split on that marker, so lines break at each
		// "\n" and also at any literal "~^" already in the data; a "\r" from CRLF input stays on
		// the end of each value.
		String[] vcardSplit = data.replace("\n", "~^").split("~\\^");
		String[] temp;
		Map<String, String> vcardData = new HashMap<String, String>();
		Intent intent;
		
		//Populate a dictionary with key value pairs
		for(int i = 0; i < vcardSplit.length; i++)
		{
			// Every line must contain a colon followed by text, or temp[1] throws
			// ArrayIndexOutOfBoundsException; this includes a blank line and a line like "N:".
			// Text after a second colon is dropped, and parameters stay in the key, so
			// "TEL;TYPE=CELL:555" lands under "tel;type=cell" and get("tel") misses it. A repeated
			// key keeps its last value.
			temp = vcardSplit[i].split(":");
			vcardData.put(temp[0].toLowerCase(), temp[1]);
		}
		
		intent = new Intent(android.content.Intent.ACTION_INSERT);
		intent.setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);

		//Populate the Intent
		//--Name--
		String name;
		
		// FN is preferred; N is the fallback and is passed raw, e.g. "Doe;John", and if both are
		// missing the name is null.
		if(vcardData.get("fn") != null)
		{
			name = vcardData.get("fn");
		}
		else
		{
			name = vcardData.get("n");		
		}
    	
		intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, name);
		DataTitle = name;
		// Keys that were never stored give null, and that null is what goes into the extra.
		intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, vcardData.get("tel"));
		intent.putExtra(android.provider.ContactsContract.Intents.Insert.COMPANY, vcardData.get("org"));
		intent.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL, vcardData.get("email"));
		intent.putExtra(android.provider.ContactsContract.Intents.Insert.JOB_TITLE, vcardData.get("title"));
		intent.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL, vcardData.get("adr"));
		intent.putExtra(android.provider.ContactsContract.Intents.Insert.NOTES, vcardData.get("note"));
		
		return intent;
	}
	/*===========================================================================    
    Returns the second ';'-separated field of the login data.
===========================================================================*/ 
	public String parseLoginType(String data)
	{
		// "snaptlogin:start;abc;x" returns "abc"; input with no text after the first ';' throws
		// ArrayIndexOutOfBoundsException.
		String[] loginSplit = data.split(";");
		return loginSplit[1];
	}
	
    /**
     * Bundle form of parseVCardType: same line parsing and FN/N fallback, but values go under
     * plain keys such as "name" and "phone", and DataTitle is not set.
     */
    public Bundle parseVCardTypeBundle(String data)
    {
        Bundle bundle = new Bundle();
    	String[] vcardSplit = data.replace("\n", "~^").split("~\\^");
		String[] temp;
		Map<String, String> vcardData = new HashMap<String, String>();
		
		//Populate a dictionary with key value pairs
		for(int i = 0; i < vcardSplit.length; i++)
		{
			temp = vcardSplit[i].split(":");
			vcardData.put(temp[0].toLowerCase(), temp[1]);
		}
		
		//Populate the bundle
		//--Name--
		String name;
		
		if(vcardData.get("fn") != null)
		{
			name = vcardData.get("fn");
		}
		else
		{
			name = vcardData.get("n");		
		}
		
		bundle.putString("name", name);
		
		bundle.putString("phone", vcardData.get("tel"));
		bundle.putString("company", vcardData.get("org"));
		bundle.putString("email", vcardData.get("email"));
		bundle.putString("job_title", vcardData.get("title"));
		bundle.putString("postal", vcardData.get("adr"));
		bundle.putString("notes", vcardData.get("note"));
		
		return bundle;
    }
	
	/*===========================================================================    
    Returns a contact insert Intent parsed from the passed mecard string
 ===========================================================================*/ 
	public Intent parseMeCardType(String data)
	{
		// MECARD fields are ';'-separated and split drops trailing empty strings, so a closing
		// ";;" adds no fields; an empty field in the middle, as in "a;;b", yields "" and throws at
		// temp[1].
		String[] mecardSplit = data.split(";");
		String[] temp;
		Map<String, String> mecardData = new HashMap<String, String>();
		Intent intent;
		
		//Populate a dictionary with key value pairs
		for(int i = 0; i < mecardSplit.length; i++)
		{
			if(i == 0)
			{
				// The first field still carries the "MECARD:" prefix, so it splits into three
				// parts: "MECARD:N:Doe" gives temp[1] = "N" and temp[2] = "Doe".
				temp = mecardSplit[i].split(":");
				mecardData.put(temp[1].toLowerCase(), temp[2]);
			}
			else
			{
				temp = mecardSplit[i].split(":");
				mecardData.put(temp[0].toLowerCase(), temp[1]);
			}
		}
		
		intent = new Intent(android.content.Intent.ACTION_INSERT);
		intent.setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);
		
		//Populate the Intent
		//--Name--
    	intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, mecardData.get("n"));
    	// The label is the raw N value, or null when the card has no N field.
    	DataTitle = mecardData.get("n");
		intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, mecardData.get("tel"));
		intent.putExtra(android.provider.ContactsContract.Intents.Insert.COMPANY, mecardData.get("org"));
		intent.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL, mecardData.get("email"));
		intent.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL, mecardData.get("adr"));
		intent.putExtra(android.provider.ContactsContract.Intents.Insert.NOTES, mecardData.get("note"));
		
		return intent;
	}
    
    /**
     * Bundle form of parseMeCardType, using the keys of parseVCardTypeBundle minus "job_title";
     * DataTitle is not set.
     */
    public Bundle parseMeCardTypeBundle(String data)
	{
		String[] mecardSplit = data.split(";");
		String[] temp;
		Map<String, String> mecardData = new HashMap<String, String>();
		
		//Populate a dictionary with key value pairs
		for(int i = 0; i < mecardSplit.length; i++)
		{
			if(i == 0)
			{
				temp = mecardSplit[i].split(":");
				mecardData.put(temp[1].toLowerCase(), temp[2]);
			}
			else
			{
				temp = mecardSplit[i].split(":");
				mecardData.put(temp[0].toLowerCase(), temp[1]);
			}
		}
		
		//Populate the bundle
		Bundle bundle = new Bundle();
		
		//--Name--
		bundle.putString("name", mecardData.get("n"));
		bundle.putString("phone", mecardData.get("tel"));
		bundle.putString("company", mecardData.get("org"));
		bundle.putString("email", mecardData.get("email"));
		bundle.putString("postal", mecardData.get("adr"));
		bundle.putString("notes", mecardData.get("note"));
		
		return bundle;
	}
	
	/*===========================================================================    
    Returns an email send Intent parsed from the passed string
===========================================================================*/ 
	public Intent parseEmailType(String data)
	{
		String[] emailSplit = data.split(":");
		
		Intent intent;
		
		intent = new Intent(android.content.Intent.ACTION_SEND);
		// Only the recipient is filled in; no subject or body extras are added.
		intent.setType("plain/text");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {emailSplit[1]});
		DataTitle = emailSplit[1];
		
		return intent;
		
	}
	
	/*===========================================================================    
    Returns an event Intent parsed from the passed string
===========================================================================*/ 
	public Intent parseEventType(String data)
	{
		// Removing "\r" as well lets CRLF calendar text parse like LF text.
		String[] eventSplit = data.replace("\n", "~^").replace("\r", "").split("~\\^");
		String[] temp;
		Map<String, String> eventData = new HashMap<String, String>();
		Intent intent;
		
		//Populate a dictionary with key value pairs
		for(int i = 0; i < eventSplit.length; i++)
		{
			// Same colon rule as the vCard lines, and parameters stay in the key; the branches
			// below rely on this, since "DTSTART;VALUE=DATE:..." is stored under
			// "dtstart;value=date".
			temp = eventSplit[i].split(":");
			eventData.put(temp[0].toLowerCase(), temp[1]);
		}
		
		intent = new Intent(android.content.Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");

		//Populate the Intent
		DataTitle = eventData.get("summary");
		intent.putExtra(android.provider.CalendarContract.Events.TITLE, eventData.get("summary"));
		intent.putExtra(android.provider.CalendarContract.Events.DESCRIPTION, eventData.get("description"));
		intent.putExtra("location", eventData.get("location"));
		
		// A timed event needs both plain DTSTART and DTEND keys; otherwise the all-day keys are
		// read, and any other form, such as a DTSTART with a TZID parameter, makes get return null
		// there and throws NullPointerException.
		if(eventData.containsKey("dtstart") && eventData.containsKey("dtend"))
		{
			int year = Integer.parseInt(eventData.get("dtstart").substring(0, 4));
			// Calendar months are zero-based
			int month = Integer.parseInt(eventData.get("dtstart").substring(4, 6)) - 1;
			int day = Integer.parseInt(eventData.get("dtstart").substring(6, 8));
			// Values are read as YYYYMMDDTHHMM: indexes 0-3 year, 4-5 month, 6-7 day, index 8 the
			// skipped "T", 9-10 hour, 11-12 minute; seconds and a trailing "Z" are ignored, and a
			// value shorter than 13 characters throws StringIndexOutOfBoundsException.
			int hour = Integer.parseInt(eventData.get("dtstart").substring(9, 11));
			int minute = Integer.parseInt(eventData.get("dtstart").substring(11, 13));
	    	
			GregorianCalendar calDate = new GregorianCalendar(year,
                    month,
                    day,
                    hour,
                    minute);
			
			// The wall-clock fields are taken as the device's default zone, so a UTC time ending
			// in "Z" is not shifted to local time.
			TimeZone tz = TimeZone.getDefault();
			calDate.setTimeZone(tz);

			// beginTime and endTime are passed as epoch milliseconds.
			intent.putExtra("beginTime", calDate.getTimeInMillis());
			
			year = Integer.parseInt(eventData.get("dtend").substring(0, 4));
			month = Integer.parseInt(eventData.get("dtend").substring(4, 6)) - 1;
			day = Integer.parseInt(eventData.get("dtend").substring(6, 8));
			hour = Integer.parseInt(eventData.get("dtend").substring(9, 11));
			minute = Integer.parseInt(eventData.get("dtend").substring(11, 13));
	    	
			calDate = new GregorianCalendar(year,
                    month,
                    day,
                    hour,
                    minute);
			
			calDate.setTimeZone(tz);

			intent.putExtra("endTime", calDate.getTimeInMillis());
			
			intent.putExtra(android.provider.CalendarContract.Events.ALL_DAY, false);
		}
		else
		{
			// Date-only values need at least 8 characters, and the calendar is set to midnight of
			// that day in the default zone.
			int year = Integer.parseInt(eventData.get("dtstart;value=date").substring(0, 4));
			// Calendar months are zero-based
			int month = Integer.parseInt(eventData.get("dtstart;value=date").substring(4, 6)) - 1;
			int day = Integer.parseInt(eventData.get("dtstart;value=date").substring(6, 8));
	    	
			GregorianCalendar calDate = new GregorianCalendar(year,
	                    month,
	                    day);
			
			intent.putExtra("beginTime", calDate.getTimeInMillis());
			
			year = Integer.parseInt(eventData.get("dtend;value=date").substring(0, 4));
			month = Integer.parseInt(eventData.get("dtend;value=date").substring(4, 6)) - 1;
			day = Integer.parseInt(eventData.get("dtend;value=date").substring(6, 8));
	    	
			calDate = new GregorianCalendar(year,
                    month,
                    day);
			
			intent.putExtra("endTime", calDate.getTimeInMillis());
			
			intent.putExtra(android.provider.CalendarContract.Events.ALL_DAY, true);

		}

		return intent;
	}

	/*===========================================================================    
    Returns a location Intent parsed from the passed string
===========================================================================*/
	public Intent parseGeoType(String data)
	{
		// "geo:48.1,11.5" gives latLon = ["48.1", "11.5"]; any "?..." query stays attached to the
		// longitude, and input without a comma throws ArrayIndexOutOfBoundsException.
		String[] geoSplit = data.split(":");
		String[] latLon = geoSplit[1].split(",");
		
		// Builds "geo:0,0?q=LAT,LON (Scanned Location)" so the map query searches the point and
		// carries a label; the spaces reach Uri.parse unencoded.
		String geoAddress = "geo:0,0?q=";
		geoAddress += latLon[0] + "," + latLon[1];
		geoAddress += " (Scanned Location)";
		DataTitle = latLon[0] + "," + latLon[1];
		return new Intent(Intent.ACTION_VIEW, Uri.parse(geoAddress));
	}
    
    public Bundle parseGeoTypeBundle(String data)
	{
        Bundle bundle = new Bundle();
        
		String[] geoSplit = data.split(":");
		String[] latLon = geoSplit[1].split(",");
		
		// Both parts must parse as floats, or NumberFormatException is thrown; the keys are "LAT"
		// and "LONG".
		bundle.putFloat("LAT", Float.parseFloat(latLon[0]));
		bundle.putFloat("LONG", Float.parseFloat(latLon[1]));
		
		return bundle;
	}
	
	public Intent parseURLType(String data)
	{
		// The "url:" prefix is matched in any case, while links starting with http or https pass
		// through unchanged.
		if(data.toLowerCase().indexOf("url:") == 0)
		{
			// "url:http://a.example" opens and shows "http://a.example"
			data = data.substring(4);
		}
		DataTitle = data;
		return new Intent(Intent.ACTION_VIEW, Uri.parse(data));
	}
	
	public Intent parseTelType(String data)
	{
		// "tel:555" gives the label "555", while the whole string is still used as the URI; input
		// with nothing after the colon throws ArrayIndexOutOfBoundsException.
		DataTitle = data.split(":")[1];
		return new Intent(Intent.ACTION_VIEW, Uri.parse(data));
	}
	
	public Intent parseSMSType(String data)
	{
		// "SMSTO:555:hi" gives number "555" and body "hi"; the body may be left out, and a colon
		// inside it cuts the body short.
		String[] smsSplit = data.split(":");
		// Both "SMSTO:" and "SMS:" input are rebuilt as an "sms:" URI around the number alone.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + smsSplit[1]));
		if(smsSplit.length > 2)
		{
			intent.putExtra("sms_body", smsSplit[2]);
		}
		DataTitle = smsSplit[1];
		return intent;
	}
	
	public WifiConfiguration parseWiFiType(String data)
	{
		// Expects "WIFI:S:name;T:WPA;P:pass;;": the first field splits into three parts, as in
		// parseMeCardType, and the others into key and value, so a password containing ';' or ':'
		// is cut short.
		String[] wifiSplit = data.split(";");
		String[] temp;
		Map<String, String> wifiData = new HashMap<String, String>();
		
		//Populate a dictionary with key value pairs
		for(int i = 0; i < wifiSplit.length; i++)
		{
			if(i == 0)
			{
				temp = wifiSplit[i].split(":");
				wifiData.put(temp[1].toLowerCase(), temp[2]);
			}
			else
			{
				temp = wifiSplit[i].split(":");
				wifiData.put(temp[0].toLowerCase(), temp[1]);
			}
		}
		
		WifiConfiguration wc = new WifiConfiguration();
		DataTitle = wifiData.get("s");
		
		// A missing T field throws NullPointerException here; any type other than WPA returns an
		// empty configuration with no SSID set, though DataTitle already holds the SSID.
		if(wifiData.get("t").toLowerCase().equals("wpa")) {
			// SSID and key are wrapped in double quotes, the form WifiConfiguration uses for
			// plain-text values.
			wc.SSID = "\"" + wifiData.get("s") + "\"";
			wc.preSharedKey = "\"" + wifiData.get("p") + "\"";
			wc.hiddenSSID = true;
			wc.status = WifiConfiguration.Status.ENABLED;        
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);    
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		}
		
		return wc;
	}
}
