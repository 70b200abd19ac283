/*
 * Checks that a round trip gives the text back and that decrypting under another key throws. Also
 * checks that the key is repeated or cut to 24 characters and the IV cut to 8.
 */
package com.tordaria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TripleDESImplTest
{
	@Test
	void encryptThenDecryptGivesTheTextBack() throws Exception
	{
		TripleDESImpl des = new TripleDESImpl("CORP*alice", "CORP*alice");
		assertEquals("s3cret pass", des.decrypt(des.encrypt("s3cret pass")));
	}

	@Test
	void keyAndIvAreRepeatedOrCut() throws Exception
	{
		// CORP*alice has 10 characters. Repeated to 24 it gives CORP*aliceCORP*aliceCORP, and cut
		// to 8 it gives CORP*ali.
		String encrypted = new TripleDESImpl("CORP*aliceCORP*aliceCORP", "CORP*ali").encrypt("s3cret");
		assertEquals(encrypted, new TripleDESImpl("CORP*alice", "CORP*alice").encrypt("s3cret"));
		String longKey = "LONGDOMAIN.EXAMPLE.COM*alexander";
		encrypted = new TripleDESImpl(longKey.substring(0, 24), longKey.substring(0, 8)).encrypt("s3cret");
		assertEquals(encrypted, new TripleDESImpl(longKey, longKey).encrypt("s3cret"));
	}

	@Test
	void decryptUnderAnotherKeyThrows() throws Exception
	{
		String encrypted = new TripleDESImpl("CORP*alice", "CORP*alice").encrypt("s3cret");
		assertThrows(Exception.class, () -> new TripleDESImpl("CORP*bob", "CORP*bob").decrypt(encrypted));
	}
}
