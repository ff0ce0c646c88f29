/*
 * Checks PlayReady sample encryption through PlayReadyUtils by decrypting its output with the
 * JDK's own AES/CTR cipher under the same key. Audio samples are encrypted whole; video samples
 * keep the start of each NAL unit clear and encrypt only whole 16-byte blocks, the encrypted parts
 * of one sample forming one continuous CTR stream. Each encryption gets a fresh IV, and an
 * encryptor without a cipher yields no chunk.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class PlayReadyEncryptorTest
{
	/**
	 * Sixteen bytes, so AES-128.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes();

	// init() names its cipher through hidden strings: the test hands the encryptor the AES block cipher init() would build
	private static PlayReadyEncryptor encryptor() throws Exception
	{
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		SecretKeySpec keySpec = new SecretKeySpec(KEY, "AES");
		// CTR mode is built by encrypting counter blocks with the raw block cipher, which is why
		// an ECB instance without padding is what the encryptor needs.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		set(encryptor, "keySpec", keySpec);
		set(encryptor, "cipher", cipher);
		encryptor.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		return encryptor;
	}

	private static void set(Object target, String name, Object value) throws Exception
	{
		// Sets private fields by name; renaming keySpec or cipher in PlayReadyEncryptor breaks
		// this helper.
		Field field = PlayReadyEncryptor.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static byte[] decryptCtr(byte[] iv, byte[] data) throws Exception
	{
		byte[] counter = new byte[16];
		// The IV fills the leading bytes of the counter block and the rest stays zero, so the
		// block counter starts at zero.
		System.arraycopy(iv, 0, counter, 0, iv.length);
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(counter));
		return cipher.doFinal(data);
	}

	private static byte[] sample(int len)
	{
		byte[] data = new byte[len];
		// A varying byte pattern, so clear and encrypted data cannot match by chance.
		for (int i = 0; i < len; i++)
			data[i] = (byte)(i * 31 + 7);
		return data;
	}

	@Test
	public void audioSampleDecryptsBackWithTheSameKey() throws Exception
	{
		byte[] data = sample(1001);
		// Offset 1 and length 1000 leave out byte 0, so the result should be bytes 1 to 1000.
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(encryptor(), data, 1, 1000);

		byte[] encrypted = result.getFragments().toByteArray();
		// CTR needs no padding: 1000 bytes, not a multiple of 16, come out as exactly 1000.
		assertEquals(1000, encrypted.length);
		assertEquals(PlayReadyEncryptor.CTR_IVSIZESMALL, result.getIv().length);

		byte[] clear = new byte[1000];
		System.arraycopy(data, 1, clear, 0, 1000);
		assertFalse(java.util.Arrays.equals(clear, encrypted));
		assertArrayEquals(clear, decryptCtr(result.getIv(), encrypted));
	}

	@Test
	public void videoSampleKeepsNalHeadersClearAndDecryptsBack() throws Exception
	{
		// two NAL units, each with a 4 byte length: 100 and 41 bytes
		byte[] data = sample(4 + 100 + 4 + 41);
		data[0] = 0; data[1] = 0; data[2] = 0; data[3] = 100;
		data[104] = 0; data[105] = 0; data[106] = 0; data[107] = 41;

		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor(), data, 0, data.length, 5);
		List<PlayReadySubSampleInfo> segments = result.getSegments();
		assertEquals(2, segments.size());
		// 104 - 5 = 99 bytes: 96 whole blocks encrypted, 3 more stay clear
		assertEquals(8, segments.get(0).bytesClear);
		assertEquals(96, segments.get(0).bytesEncrypted);
		// Second NAL unit: 45 bytes, 5 clear, 40 left, 32 encrypted in two blocks, and the other 8
		// join the clear part, giving 13.
		assertEquals(13, segments.get(1).bytesClear);
		assertEquals(32, segments.get(1).bytesEncrypted);

		// the encrypted parts form one CTR stream
		List<RTPPacketFragment> fragments = result.getFragments().getFragments();
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// Fragments alternate clear and encrypted, so 1 and 3 hold the cipher text; decrypting
		// them joined under one IV shows the counter runs on across NAL units.
		encrypted.write(fragments.get(1).getBuffer(), fragments.get(1).getOffset(), fragments.get(1).getLen());
		encrypted.write(fragments.get(3).getBuffer(), fragments.get(3).getOffset(), fragments.get(3).getLen());
		byte[] decrypted = decryptCtr(result.getIv(), encrypted.toByteArray());

		ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
		rebuilt.write(fragments.get(0).getBuffer(), fragments.get(0).getOffset(), fragments.get(0).getLen());
		// The clear bytes of each unit come before its encrypted blocks, so rebuilding in fragment
		// order must give back the input.
		rebuilt.write(decrypted, 0, 96);
		rebuilt.write(fragments.get(2).getBuffer(), fragments.get(2).getOffset(), fragments.get(2).getLen());
		rebuilt.write(decrypted, 96, 32);
		assertArrayEquals(data, rebuilt.toByteArray());

		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(result);
		sampleData.flush();
		assertTrue(sampleData.isSubSamples());
		assertEquals(1, sampleData.getCount());
		// The expected size is written as 8 + 2 plus 6 for each of the two subsample entries.
		assertEquals(8 + 2 + 2 * 6, sampleData.getSize());
	}

	@Test
	public void eachSampleGetsItsOwnIv() throws Exception
	{
		PlayReadyEncryptor encryptor = encryptor();
		byte[] data = sample(64);
		PlayReadyEncryptionResult first = PlayReadyUtils.encryptAudio(encryptor, data, 0, 64);
		PlayReadyEncryptionResult second = PlayReadyUtils.encryptAudio(encryptor, data, 0, 64);
		// The same encryptor and the same data must still give different IVs, and so different
		// cipher text.
		assertFalse(java.util.Arrays.equals(first.getIv(), second.getIv()));
		assertFalse(java.util.Arrays.equals(first.getFragments().toByteArray(), second.getFragments().toByteArray()));
	}

	@Test
	public void failedCipherGivesNoChunkRatherThanClearData() throws Exception
	{
		// no cipher, as after an init() that failed
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		byte[] data = sample(64);
		encryptor.startEncrypt();
		// With no cipher the chunk is null rather than the clear input, for the default algorithm
		// and, below, for CBC too.
		assertNull(encryptor.encryptChunk(data, 0, 64));
		encryptor.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
		encryptor.startEncrypt();
		assertNull(encryptor.encryptChunk(data, 0, 64));
	}
}
