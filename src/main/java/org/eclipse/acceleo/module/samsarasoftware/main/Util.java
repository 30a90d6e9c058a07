/*
 * Supplies EMF with stream wrappers that encrypt and decrypt resource bytes with the padded CAST6
 * block cipher and the key passed to the constructor. encrypt wraps an output stream so bytes are
 * enciphered as written and the padded final block goes out on close; decrypt wraps an input
 * stream that pulls ciphertext in chunks and hands out plaintext. Each wrapper copies the key and
 * builds its own cipher, so streams share no cipher state.
 */
package org.eclipse.acceleo.module.samsarasoftware.main;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.CAST6Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.eclipse.emf.ecore.resource.URIConverter;

public class Util implements URIConverter.Cipher {

	/**
	 * Stored without copying; each stream copies it when built, so later changes reach only
	 * streams created afterwards.
	 */
	private byte[] keyBytes;
	public static int streamCount;

	public Util(byte[] keyBytes) {
		this.keyBytes = keyBytes;
	}

	public OutputStream encrypt(OutputStream out) throws Exception {
		return new CipherOutputStream(out);
	}


	/**
	 * Closing is what emits the final padded block, so skipping finish loses trailing data.
	 */
	public void finish(OutputStream outputStream) throws Exception {
		 outputStream.close();
	}
 
	public InputStream decrypt(InputStream in) throws Exception {
		return new CipherInputStream (in);
	}

	/**
	 * Nothing to release here; the decrypting stream finalizes its cipher itself when input runs
	 * out.
	 */
	public void finish(InputStream in) throws Exception {
	}

	public class CipherOutputStream extends FilterOutputStream {
		private PaddedBufferedBlockCipher encryptCipher;
		private OutputStream output;
		byte[] inBuf = new byte[16];
		byte[] outBuf = new byte[512];
		byte[] key = null;
		private boolean closed = false;

		public CipherOutputStream (OutputStream out) {
			super(out);
			this.output = out;
			this.key = new byte[keyBytes.length];
			System.arraycopy(keyBytes, 0, key, 0, keyBytes.length);
			encryptCipher = new PaddedBufferedBlockCipher(new CAST6Engine());
			KeyParameter keyParam = new KeyParameter(key);
			try {
				encryptCipher.init(true, keyParam);
				encryptCipher.reset();
				if (GeneratorConfigurator.b != 0) {
					streamCount += 1;
				}
			} catch (RuntimeException e) {
				throw e;
			}
		}

		@Override
		public void write(int b) throws IOException {
			this.inBuf[0] = (byte) b;
			try {
				// The cipher holds back a full 16-byte block until another byte arrives, so
				// compLen is often 0: sixteen single-byte writes emit nothing and the seventeenth
				// emits 16 bytes.
				int compLen = encryptCipher.processBytes(inBuf, 0, 1, outBuf, 0);
				output.write(outBuf, 0, compLen);
			} catch (IOException e) {
				throw e;
			}
		}

		@Override
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		@Override
		public void write(byte[] b, int off, int length) throws IOException {
			try {
				// Grows outBuf when one call can release more than it holds; writing 1000 bytes
				// into an empty cipher reports 992, so a larger buffer is made.
				int outSize = encryptCipher.getUpdateOutputSize(length);
				if (outBuf.length < outSize) {
					outBuf = new byte[outSize];
				}
				int compLen = encryptCipher.processBytes(b, off, length, outBuf, 0);
				output.write(outBuf, 0, compLen);
			} catch (IOException e) {
				throw e;
			}
		}

		@Override
		public void flush() throws IOException {
			output.flush();
		}

		@Override
		public void close() throws IOException {
			try {
				// Guard keeps close repeatable; doFinal resets the cipher, so a second run would
				// append another padding block.
				if (closed) {
					return;
				}
				closed = true;
				final int len = encryptCipher.doFinal(outBuf, 0);
				// The wrapped stream is only flushed below, not closed, leaving its ownership with
				// the caller.
				output.write(outBuf, 0, len);
			} catch (Exception e) {
				// failures while finishing the cipher are ignored
			}
			try {
				flush();
			} catch (IOException e) {
				// ignored
			}

		}
	}

	class CipherInputStream extends InputStream {
		private InputStream input;
		private boolean needsData = true;
		private boolean eof = false;
		private PaddedBufferedBlockCipher decryptCipher;
		/**
		 * One 512-byte read releases at most 512 plaintext bytes because the cipher keeps back its
		 * last full block, so outBuf need not be larger.
		 */
		byte[] inBuf = new byte[(32 * 16)];
		byte[] outBuf = new byte[(32 * 16)];
		byte[] inBufOneByte = new byte[1];
		/**
		 * outPos and outLen mark plaintext in outBuf not yet returned; decrypt refills only when
		 * outLen is 0.
		 */
		int outPos;
		int outLen;
		byte[] key = null;

		public CipherInputStream(InputStream inputStream) {
			super();
			this.input = inputStream;
			this.key = new byte[keyBytes.length];
			System.arraycopy(keyBytes, 0, this.key, 0, keyBytes.length);
			this.decryptCipher = new PaddedBufferedBlockCipher(new CAST6Engine());
			CipherParameters params = new KeyParameter(this.key);
			try {
				decryptCipher.init(false, params);
				decryptCipher.reset();
			} catch (RuntimeException e) {
				e.printStackTrace();
				throw e;
			}
		}

		@Override
		public int read() throws IOException {
			this.inBufOneByte[0] = -1;
			int read = read(this.inBufOneByte, 0, 1);
			if (read == -1) {
				return -1;
			} else {
				return this.inBufOneByte[0] & 0xFF;
			}
		}

		@Override
		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}

		/**
		 * Copies at most len bytes of pending plaintext and returns fewer rather than waiting;
		 * with 40 pending and len 16, it copies 16, moves outPos to 16 and leaves outLen 24.
		 */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int decryptLen = -1;
			byte[] result = decrypt();
			if (result != null) {
				decryptLen = outLen;
				if (decryptLen > len) {
					for (int i = 0; i < len; i++) {
						b[off + i] = result[outPos + i];
					}
					outPos += len;
					outLen = decryptLen - len;
				} else {
					for (int i = 0; i < decryptLen; i++) {
						b[off + i] = result[outPos + i];
					}
					// outPos is left as is because decrypt resets it before the next fill.
					outLen = 0;
				}
			} else {
				return -1;
			}
			return (decryptLen > len ? len : decryptLen);
		}

		private byte[] decrypt() throws IOException {
			int read = -1;
			// Loops because processBytes may return 0 when a read completes only the held-back
			// block.
			while (outLen == 0) {
				if (eof) {
					return null;
				}
				outPos = 0;
				read = input.read(inBuf);
				if (read == -1) {
					// Set before doFinal so that, once the last bytes are consumed or doFinal
					// yields nothing, the next call returns null; bad padding or a partial final
					// block surfaces as an IOException.
					eof = true;
					try {
						outLen = decryptCipher.doFinal(outBuf, 0);
					} catch (InvalidCipherTextException e) {
						throw new IOException(e);
					}
					continue;
				}
				try {
					outLen = decryptCipher.processBytes(inBuf, 0, read, outBuf, 0);
				} catch (DataLengthException e) {
					throw e;
				}
			}
			return outBuf;

		}
	}
}
