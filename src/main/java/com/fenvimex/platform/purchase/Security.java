package com.fenvimex.platform.purchase;

import android.util.Base64;

import com.fenvimex.platform.NPLog;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's RSA signature of purchase data against the app's public key.
 */
public class Security {

	/**
	 * True only when signature is a valid SHA1withRSA signature of signedData under the
	 * base64-encoded X.509 public key. A malformed key or signature counts as a failed check.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			NPLog.e("Platform", "Purchase signature check failed.", e);
			return false;
		}
	}
}
