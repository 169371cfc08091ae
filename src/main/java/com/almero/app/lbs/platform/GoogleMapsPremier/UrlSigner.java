package com.almero.app.lbs.platform.GoogleMapsPremier;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds signed request URLs. It appends the client id, then adds an HMAC-SHA1 signature over the
 * path and query.
 */
public class UrlSigner
{
	/**
	 * The native library must be loaded before arg0() or arg1() runs. If loading fails, class
	 * initialization fails and the class is unusable.
	 */
	static
	{
		System.loadLibrary("googlemaps");
	}
	
    // raw HMAC-SHA1 signing key
    private static byte          key[];
    
	private static String clientId = null;
    private static String privateKeyString = null;
    
    // partially masked client id and private key supplied by the native library
    static native String arg0();
    static native String arg1();
    
    
    public static String getSignedUrl(final String orgUrl) throws IOException, InvalidKeyException, NoSuchAlgorithmException, URISyntaxException
    {
    	// The client id is built once and cached in a static field, and later calls reuse it. The
    	// native string needs at least 15 characters, because positions 0, 2, ..., 14 are
    	// overwritten.
    	if ( clientId == null )
    	{
		    int cltIndex[] = {0, 0, 0, 0, 0, 0, 0, 0}; // URL-safe alphabet indices of the client id characters (placeholder values)
			int i, j;
			
			clientId = arg0();
			char clientId_tmp[] = clientId.toCharArray();
			
			// restore every second character from the URL-safe alphabet
			for ( i = 0, j = 0; i < 8; i++, j += 2 )
			{
				clientId_tmp[j] = (char)Base64._URL_SAFE_ALPHABET[cltIndex[i]];
			}
			clientId = new String (clientId_tmp);
    	}
		
        // the request URL ends with "&client=", so the client id is appended directly
        final String rqUrl = orgUrl + clientId;
        // The client id must be in the URL before signing, because the signature covers the whole
        // query, including the client parameter.
        URL url = new URL(rqUrl);
        
    	// This value is cached in the same way. At least 27 characters are needed, because
    	// positions 0, 2, ..., 26 are overwritten.
    	if ( privateKeyString == null )
    	{
		    int keyIndex[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // URL-safe alphabet indices of the key characters (placeholder values)
			int j, i;
    	
			privateKeyString = arg1();
			char keyStr[] = privateKeyString.toCharArray();
			// restore every second character from the URL-safe alphabet
			for ( i = 0, j = 0; i < 14; i++, j += 2 )
			{
				keyStr[j] = (char)Base64._URL_SAFE_ALPHABET[keyIndex[i]];
			}
			privateKeyString = new String(keyStr);
    	}
		
		// key is static, so each construction replaces the key that every instance signs with.
		UrlSigner g = new UrlSigner(privateKeyString);
        String request = g.signRequest(url.getPath(), url.getQuery());
        
        return url.getProtocol() + "://" + url.getHost() + request;
    }  
    
    /**
     * Create a UrlSigner by decoding the URL-safe Base64 private key into the
     * binary signing key.
     *
     * @param privateKeyString the private key in URL-safe Base64
     *
     * @throws IOException on internal error
     */

    public UrlSigner(String privateKeyString) throws IOException
    {        
        // convert the URL-safe alphabet back to the standard Base64 alphabet
        key = Base64.decode(privateKeyString.replace('-', '+').replace('_', '/'));
    }

    /**
     * Sign the given URL path and query string and return the signed request.
     *
     * @param path the URL path
     * @param query the URL query string
     *
     * @return the path, query string, and signature information
     * @throws NoSuchAlgorithmException on error
     * @throws UnsupportedEncodingException on error
     * @throws InvalidKeyException on error
     * @throws URISyntaxException on error
     */
    public String signRequest(String path, String query) throws NoSuchAlgorithmException,
            InvalidKeyException, UnsupportedEncodingException, URISyntaxException
    {
        // Retrieve the proper URL components to sign
        String resource = path + '?' + query;

        // Get an HMAC-SHA1 signing key from the raw key bytes
        SecretKeySpec sha1Key = new SecretKeySpec(key, "HmacSHA1");

        // Get an HMAC-SHA1 Mac instance and initialize with the signing key
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(sha1Key);

        // Compute the HMAC on input data bytes
        byte[] rawHmac = mac.doFinal(resource.getBytes());

        // base 64 encode with the URL-safe alphabet
        String signature = Base64.encodeBytes(rawHmac).replace('+', '-').replace('/', '_');

        // Build the signed URL by appending the signature to the original URL
        return resource + "&signature=" + signature;
    }
}
