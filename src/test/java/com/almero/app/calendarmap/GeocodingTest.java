/*
 * Tests LbsGeocoding, UrlSigner, LbsParser and CalendarSearchProvider.CheckHangul against the
 * local geocoding server that TestHost starts and points the app at through lbs.server. Geocoding
 * and parsing leave their results in LbsParser's static arrays mAddr, mLat and mLng. Each
 * assertion on those arrays must therefore follow the call that filled them, and it sees whatever
 * that call left behind.
 */
package com.almero.app.calendarmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.almero.app.calendarmap.mapdata.CalendarSearchProvider;
import com.almero.app.lbs.platform.GoogleMapsPremier.UrlSigner;
import com.almero.app.lbs.platform.parser.LbsParser;
import com.almero.app.lbs.platform.util.LbsGeocoding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** Geocoding, signing and parsing, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GeocodingTest {
    /**
     * Rebuilt before every test on the Robolectric application context.
     */
    private LbsGeocoding geocoding;

    @Before
    public void setUp() throws Exception {
        // Only the first call starts the server. LbsHttpRequest reads lbs.server on every request,
        // so requests from any test reach it.
        TestHost.startServer();
        geocoding = new LbsGeocoding(RuntimeEnvironment.getApplication());
    }

    @Test
    public void geocodingGivesAddressesAndCoordinates() {
        // The status comes back as the return value, and the first match lands at index 0 of the
        // parser's arrays.
        assertEquals(LbsParser.GEOCODING_STATUS_CODE__OK, geocoding.getGoogleGeocoding("Seoul Station", 3));
        assertEquals("Seoul Station, 405 Hangang-daero, Yongsan-gu, Seoul, South Korea", LbsParser.mAddr[0]);
        assertEquals(37.554648, LbsParser.mLat[0], 1e-9);
        assertEquals(126.972559, LbsParser.mLng[0], 1e-9);

        // A Hangul query comes back as a Hangul address. The query and the UTF-8 response body
        // keep non-ASCII text intact.
        assertEquals(LbsParser.GEOCODING_STATUS_CODE__OK, geocoding.getGoogleGeocoding("덕수궁", 1));
        assertEquals("대한민국 서울특별시 중구 세종대로 99 덕수궁", LbsParser.mAddr[0]);

        // An unknown place is reported as the ZERO_RESULTS status, not as an exception.
        assertEquals(LbsParser.GEOCODING_STATUS_CODE__ZERO_RESULTS, geocoding.getGoogleGeocoding("Atlantis", 3));
    }

    @Test
    public void reverseGeocodingPicksTheAddressByZoom() {
        assertEquals(LbsParser.GEOCODING_STATUS_CODE__OK, geocoding.getGoogleRevGeocoding(37.566535, 126.977969));
        assertEquals(TestHost.CITY_HALL_EN, geocoding.getRevAddress());

        // n is read after the two-argument call above. Repeating the same point below yields the
        // same list, so the indices stay valid.
        int n = LbsParser.mAddr.length;
        // Zoom 12 expects the most specific address at index 0, and lower zooms pick from the end
        // of the list. For example, with n = 6, zoom 11 takes index 2, 9 takes 3, 7 takes 4 and 5
        // takes 5.
        int[][] zoomToIndex = {{12, 0}, {11, n - 4}, {9, n - 3}, {7, n - 2}, {5, n - 1}};
        for (int[] pair : zoomToIndex) {
            geocoding.getGoogleRevGeocoding(37.566535, 126.977969, pair[0]);
            assertEquals("zoom " + pair[0], LbsParser.mAddr[pair[1]], geocoding.getRevAddress());
        }

        // At the same point, the favourite lookup returns a different place than the plain lookup.
        assertEquals(LbsParser.GEOCODING_STATUS_CODE__OK, geocoding.getFavoriteGoogleRevGeocoding(37.566535, 126.977969));
        assertEquals("Deoksugung Palace, 99 Sejong-daero, Jung-gu, Seoul, South Korea", geocoding.getRevAddress());
    }

    @Test
    public void signedUrlCarriesClientAndSignature() throws Exception {
        // The input ends with an empty client parameter, which the signer fills. A 20-byte
        // HMAC-SHA1 digest encodes to 28 Base64 characters: 27 URL-safe ones plus one '=' pad.
        String signed = UrlSigner.getSignedUrl("https://maps.googleapis.com/maps/api/geocode/json?address=x&client=");
        assertTrue(signed, signed.matches(
            "https://maps\\.googleapis\\.com/maps/api/geocode/json\\?address=x&client=[^&]{18}&signature=[\\w-]{27}="));
    }

    @Test
    public void signRequestIsHmacSha1InUrlSafeBase64() throws Exception {
        // RFC 2202, test case 2: key "Jefe", digest effcdf6ae5eb2fa2d27416d5f184df9c259a7c79
        UrlSigner signer = new UrlSigner("SmVmZQ==");
        // The expected text shows the path and query joined with '?'. An empty query therefore
        // signs exactly the RFC message, question mark included, and the digest appears with '_'
        // from the URL-safe alphabet.
        assertEquals("what do ya want for nothing?&signature=7_zfauXrL6LSdBbV8YTfnCWafHk=",
            signer.signRequest("what do ya want for nothing", ""));
    }

    /**
     * Feeds the JSON as UTF-8 bytes to the parser in geocoding mode and returns its status code.
     */
    private static int parse(String json) {
        return LbsParser.GoogleGeocoding_JSONParsing(
            new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), LbsParser.PARSING_GEOCODING);
    }

    @Test
    public void parserMapsEachStatus() {
        assertEquals(LbsParser.GEOCODING_STATUS_CODE__OK, parse("{\"status\":\"OK\",\"results\":["
            + "{\"formatted_address\":\"A\",\"geometry\":{\"location\":{\"lat\":1.5,\"lng\":-2.25}}}]}"));
        assertEquals("A", LbsParser.mAddr[0]);
        assertEquals(1.5, LbsParser.mLat[0], 0);
        assertEquals(-2.25, LbsParser.mLng[0], 0);
        // An OK with an empty result list leaves the arrays as they were, so index 0 still holds
        // "A" from the parse before.
        assertEquals(LbsParser.GEOCODING_STATUS_CODE__OK, parse("{\"status\":\"OK\",\"results\":[]}"));
        assertEquals("A", LbsParser.mAddr[0]);

        assertEquals(LbsParser.GEOCODING_STATUS_CODE__ZERO_RESULTS, parse("{\"status\":\"ZERO_RESULTS\"}"));
        assertEquals(LbsParser.GEOCODING_STATUS_CODE__OVER_QUERY_LIMIT, parse("{\"status\":\"OVER_QUERY_LIMIT\"}"));
        assertEquals(LbsParser.GEOCODING_STATUS_CODE__REQUEST_DENIED, parse("{\"status\":\"REQUEST_DENIED\"}"));
        assertEquals(LbsParser.GEOCODING_STATUS_CODE__INVALID_REQUEST, parse("{\"status\":\"INVALID_REQUEST\"}"));
        assertEquals(LbsParser.GEOCODING_STATUS_CODE__UNKNOWN_ERROR, parse("{\"status\":\"UNKNOWN_ERROR\"}"));
        // Empty input maps to UNKNOWN_ERROR rather than to the parsing-exception code.
        assertEquals(LbsParser.GEOCODING_STATUS_CODE__UNKNOWN_ERROR, parse(""));
        // Truncated JSON, and an OK result lacking address and geometry, both give the exception
        // code.
        assertEquals(LbsParser.JSON_PARSING__EXCEPTION_ERROR, parse("{\"status\":"));
        assertEquals(LbsParser.JSON_PARSING__EXCEPTION_ERROR, parse("{\"status\":\"OK\",\"results\":[{}]}"));
    }

    @Test
    public void checkHangulTellsTheKindOfText() {
        // Whole syllables give the complete-Korean kind. Any lone consonant makes it incomplete,
        // even next to a syllable.
        assertEquals(CalendarSearchProvider.COMPLETE_CHAR_SET_KOR, CalendarSearchProvider.CheckHangul("서울역"));
        assertEquals(CalendarSearchProvider.INCOMPLETE_CHAR_SET_KOR, CalendarSearchProvider.CheckHangul("ㄱㄴ"));
        assertEquals(CalendarSearchProvider.INCOMPLETE_CHAR_SET_KOR, CalendarSearchProvider.CheckHangul("ㄱ한"));
        // Any Latin letter makes the text English, even when it follows Hangul. Digits alone and
        // the empty string fall to OTHER.
        assertEquals(CalendarSearchProvider.ENGLISH_CHAR_SET, CalendarSearchProvider.CheckHangul("한a"));
        assertEquals(CalendarSearchProvider.OTHER_CHAR_SET, CalendarSearchProvider.CheckHangul("123"));
        assertEquals(CalendarSearchProvider.OTHER_CHAR_SET, CalendarSearchProvider.CheckHangul(""));
    }
}
