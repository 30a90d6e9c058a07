/*
 * Checks Util both as an EMF cipher and as a stream codec. One test saves a 60-class EPackage with
 * Util under Resource.OPTION_CIPHER, checks the file holds no readable XML, and loads it back
 * equal. The other encrypts with Bouncy Castle's CAST6 behind PaddedBufferedBlockCipher, which
 * uses PKCS7 padding and no chaining mode or IV. It expects Util.decrypt to return the plaintext
 * whether read in chunks or byte by byte. It also round-trips Util's own encrypt and finish, and
 * expects a wrong key to end in IOException.
 */
package org.eclipse.acceleo.module.samsarasoftware.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.bouncycastle.crypto.engines.CAST6Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
	/**
	 * This 32-byte ASCII string gives a 256-bit CAST6 key that every test shares.
	 */
	private static final byte[] KEY = "a test key, 32 bytes of it......".getBytes();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void emfSavesEncryptedAndLoadsBack() throws Exception {
		EPackage model = EcoreFactory.eINSTANCE.createEPackage();
		model.setName("model");
		// With sixty classes, the encrypted file spans many 16-byte CAST6 blocks.
		for (int i = 0; i < 60; i++) {
			EClass eClass = EcoreFactory.eINSTANCE.createEClass();
			eClass.setName("Class" + i);
			model.getEClassifiers().add(eClass);
		}
		URI uri = URI.createFileURI(new File(folder.getRoot(), "model.xmi").getPath());
		Map<String, Util> options = Map.of(Resource.OPTION_CIPHER, new Util(KEY));
		Resource saved = new XMIResourceImpl(uri);
		saved.getContents().add(model);
		saved.save(options);

		// ISO-8859-1 maps each byte to one char, so the contains checks below search the raw bytes
		// without decoding errors.
		String disk = new String(Files.readAllBytes(new File(uri.toFileString()).toPath()), "ISO-8859-1");
		assertFalse(disk.contains("xml") || disk.contains("Class1"));
		Resource loaded = new XMIResourceImpl(uri);
		loaded.load(options);
		// Loading builds new objects, so EcoreUtil.equals compares structure rather than identity.
		assertTrue(EcoreUtil.equals(model, loaded.getContents().get(0)));
	}

	@Test
	public void streamsReadCast6Pkcs7() throws Exception {
		// The three sizes cover different cases: 0 encrypts to one padding block, 5 is a partial
		// block, and 1300 is 81 full blocks plus 4 bytes.
		for (int size : new int[] { 0, 5, 1300 }) {
			byte[] plain = new byte[size];
			// Seeding with the size makes each plaintext reproducible.
			new Random(size).nextBytes(plain);
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CAST6Engine());
			cipher.init(true, new KeyParameter(KEY));
			// getOutputSize counts the padding: 0 and 5 give 16 and 1300 gives 1312. doFinal
			// writes at the offset where processBytes stopped.
			byte[] encrypted = new byte[cipher.getOutputSize(size)];
			cipher.doFinal(encrypted, cipher.processBytes(plain, 0, size, encrypted, 0));
			// Each read gets a fresh Util and stream. Both read modes must give the same bytes.
			assertArrayEquals(plain, readAll(new Util(KEY).decrypt(new ByteArrayInputStream(encrypted)), false));
			assertArrayEquals(plain, readAll(new Util(KEY).decrypt(new ByteArrayInputStream(encrypted)), true));
		}

		Util util = new Util(KEY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream encrypting = util.encrypt(out);
		encrypting.write(200);
		// The bytes in out are decrypted only after finish has completed the encrypted output.
		util.finish(encrypting);
		assertArrayEquals(new byte[] { (byte) 200 }, readAll(util.decrypt(new ByteArrayInputStream(out.toByteArray())), true));
		try {
			// A different 32-byte key should make the padding check fail, and Util must report
			// that as IOException.
			readAll(new Util("another key, also 32 bytes long.".getBytes()).decrypt(new ByteArrayInputStream(out.toByteArray())), false);
			fail("a wrong key must end in an IOException");
		} catch (IOException expected) {
		}
	}

	/**
	 * Drains in either with read() or through a 7-byte array, so reads cut across 16-byte block
	 * boundaries.
	 */
	private static byte[] readAll(InputStream in, boolean byteByByte) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[7];
		int read;
		while ((read = byteByByte ? in.read() : in.read(buffer)) != -1) {
			if (byteByByte) {
				out.write(read);
			} else {
				// read(byte[]) on a non-empty array must block until at least one byte or end of
				// stream, so a 0 here is a contract failure.
				assertTrue(read > 0);
				out.write(buffer, 0, read);
			}
		}
		return out.toByteArray();
	}
}
