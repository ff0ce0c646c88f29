package com.lanteza.wms.request;

/**
 * RC4: the RC4 stream cipher. The same call encrypts and decrypts; the key stream goes on
 * from call to call.
 */
public class RC4 implements IRTMPEncrypt
{
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public RC4()
	{
	}

	public void setKey(byte[] key, int offset, int len)
	{
		// Re-keying resets the permutation and both indices, restarting the key stream. An empty
		// key leaves the identity permutation.
		for (int i = 0; i < 256; i++)
			state[i] = i;
		x = 0;
		y = 0;
		if (len <= 0)
			return;

		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// Key bytes repeat cyclically over the 256 steps, and the mask keeps j in 0..255.
			j = (j + state[i] + (key[offset + (i % len)] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
	}

	public void encrypt(byte[] data, int offset, int len)
	{
		// x and y persist between calls, so consecutive calls continue one key stream.
		for (int i = offset; i < offset + len; i++)
		{
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			data[i] ^= state[(state[x] + state[y]) & 0xff];
		}
	}
}
